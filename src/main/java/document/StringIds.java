package document;

import com.velrotor.reader.R;

/** Texts the document viewer shows when nothing else is configured. */
public final class StringIds {
    public static final int downloadFinished = R.string.document_download_finished;
    public static final int downloadError = R.string.document_download_error;
    public static final int downloadFailed = R.string.document_download_failed;
    public static final int secondaryDownloadError = R.string.document_secondary_download_error;
}
