package document;

import com.velrotor.reader.R;

/** Error views of the document viewer's layout. */
public final class ViewIds {
    public static final int errorLayout = R.id.document_error_layout;
    public static final int errorText = R.id.document_error_text;
}
