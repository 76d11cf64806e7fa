/*
 * Keeps downloaded brochures and publications on the device and connects them to viewers. Each
 * product type has a folder under the app's files directory. It holds index.json, a Gson map from
 * id to object, plus one subfolder per id with index.html, Pages and Resources. saveProduct and
 * removeProduct each reload the whole index, change it, and rewrite index.json, and
 * loadProductIndex is the only reader. The protected fields carry settings for builder subclasses
 * such as BrochureBuilder, and the other static methods build viewer URLs and launch a browser, a
 * custom tab, or the viewer activity.
 */
package product;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.gson.Gson;

import de.weekli.weekliwebwidgets.activities.WISWebDocumentActivity;
import de.weekli.weekliwebwidgets.services.WISDefinitions$ProductType;

import document.BrowserConfig;
import document.DocumentItem;
import document.DownloadDialog;

import typetoken.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductHelper {
    /**
     * Builder settings that subclass with-methods fill in and that the subclass reads when it
     * opens its viewer. The static methods here do not use them.
     */
    protected Activity activity;
    protected String slot;
    protected String region;
    protected String key;
    protected String apiKey;

    protected WebView webView;

    protected WISDefinitions$ProductType productType;

    /**
     * Builds the JSON returned by getProductJson. Only brochures get fields; a null brochure or a
     * publication yields an empty object. Pages go through Gson and back into a JSONArray, so each
     * page object carries the PageItem fields under their Java names.
     */
    private static JSONObject toJsonObject(Object object, WISDefinitions$ProductType productType) throws JSONException {
        JSONObject json = new JSONObject();

        switch (productType) {
            case WISProductTypeBrochure:
                Brochure brochure = (Brochure) object;
                if(brochure != null) {
                    json.put("id", brochure.getId());
                    json.put("title", brochure.getTitle());
                    json.put("validFrom", brochure.getValidFrom());
                    json.put("validTo", brochure.getValidTo());
                    json.put("onlineTo", brochure.getOnlineTo());
                    json.put("numberOfPages", brochure.getNumberOfPages());
                    json.put("distributorName", brochure.getDistributorName());
                    json.put("coverImageURL", brochure.getCoverImageURL());
                    json.put("pages", new JSONArray(new Gson().toJson(brochure.getPages())));
                }
                break;
            case WISProductTypePublication:
                break;
            default:
                break;
        }

        return json;
    }

    /**
     * Creates the folder and any missing parents. A failure is only logged, so the caller carries
     * on, and a later file write into that folder fails instead.
     */
    private static void ensureDirectory(String path, WISDefinitions$ProductType productType) {
        File directory = new File(path);
        if (directory.exists() || directory.mkdirs()) {
            return;
        } else {
            switch (productType) {
                case WISProductTypeBrochure:
                    Log.e("WISBrochureProduct", "Directory: " + path + " was not created.");
                    break;
                case WISProductTypePublication:
                    Log.e("WISPublicationProduct", "Directory: " + path + " was not created.");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Deletes the item's folder, which is named by its id, then drops the id from the index and
     * rewrites index.json. An unknown id leaves the files alone but still rewrites the index.
     */
    public static void removeProduct(Context context, WISDefinitions$ProductType productType, int id) {
        HashMap<Integer, Object> index = loadProductIndex(context, productType);

        switch (productType) {
            case WISProductTypeBrochure:
                Brochure brochure = (Brochure) index.get(id);
                if (brochure != null) {
                    DownloadDialog.delete(getProductDir(context, productType) + "/" + brochure.getId());
                }
                break;
            case WISProductTypePublication:
                Publication publication = (Publication) index.get(id);
                if (publication != null) {
                    DownloadDialog.delete(getProductDir(context, productType) + "/" + publication.getId());
                }
                break;
            default:
                break;
        }

        // The int is boxed to Integer, which matches the keys Gson restored through the typed map.
        index.remove(id);

        String indexJsonString = new Gson().toJson(index);
        FileStore.write(indexJsonString, getProductDir(context, productType) + "/index.json");
    }

    /**
     * Returns null only when building the JSON throws. An unknown brochure id gives an empty
     * object, because toJsonObject skips a null brochure.
     */
    public static JSONObject getProductJson(Context context, WISDefinitions$ProductType productType, int id) {
        HashMap<Integer, Object> index = loadProductIndex(context, productType);
        JSONObject jObject = null;

        Object object = index.get(id);
        try {
            jObject = toJsonObject(object, productType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jObject;
    }

    /**
     * Example: with a files directory F, a brochure gives F/weekli/brochure. There is no trailing
     * slash, so callers add "/" before the id or file name.
     */
    public static String getProductDir(Context context, WISDefinitions$ProductType productType) {
        String directory = null;
        switch (productType) {
            case WISProductTypeBrochure:
                directory = "brochure";
                break;
            case WISProductTypePublication:
                directory = "publication";
                break;
            default:
                break;
        }
        return context.getFilesDir().getPath() + "/weekli/" + directory;
    }

    /**
     * Parses index.json into a map typed by product, so keys come back as Integer and values as
     * Brochure or Publication. When Gson yields null, an empty map is returned, so callers can
     * get, put and remove without null checks.
     */
    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer, Object> loadProductIndex(Context context, WISDefinitions$ProductType productType) {
        Type type = null;

        switch (productType) {
            case WISProductTypeBrochure:
                type = new TypeToken<HashMap<Integer, Brochure>>() {
                }.getType();
                break;
            case WISProductTypePublication:
                type = new TypeToken<HashMap<Integer, Publication>>() {
                }.getType();
                break;
            default:
                break;
        }

        Gson gson = new Gson();
        HashMap<Integer, Object> index = gson.fromJson(FileStore.read(getProductDir(context, productType) + "/index.json"), type);

        if (index == null) {
            index = new HashMap<>();
        }

        return index;
    }

    // Mode 1 opens the widget URL, mode 2 the kiosk URL.
    public static String buildViewerUrl(WISDefinitions$ProductType productType, Object serviceConfig, int mode) {
        // Stays empty for product types other than brochure and publication. Only modes 1 and 2
        // select a base URL.
        String viewerUrl = "";

        switch (productType) {
            case WISProductTypeBrochure:
                ServiceConfig.BrochureConfig bc = (ServiceConfig.BrochureConfig) serviceConfig;

                String url = null;
                switch (mode) {
                    case 1:
                        url = bc.getWidgetUrl();
                        break;
                    case 2:
                        url = bc.getKioskUrl();
                        break;
                }

                if (bc.getKey() == null && bc.getApiKey() == null) {
                    viewerUrl = url + "?" + "region=" + bc.getRegion() + "&" + bc.getSlot();
                } else {
                    viewerUrl = url + "?" + "region=" + bc.getRegion() + "&slot=" + bc.getKey() + "&key=" + bc.getApiKey() + "&" + bc.getSlot();
                }
                break;
            case WISProductTypePublication:
                ServiceConfig.PublicationConfig pc = (ServiceConfig.PublicationConfig) serviceConfig;

                url = null;
                switch (mode) {
                    case 1:
                        url = pc.getWidgetUrl();
                        break;
                    case 2:
                        url = pc.getKioskUrl();
                        break;
                }

                if (pc.getKey() == null && pc.getApiKey() == null) {
                    viewerUrl = url + "?" + "region=" + pc.getRegion() + "&" + pc.getSlot();
                } else {
                    viewerUrl = url + "?" + "region=" + pc.getRegion() + "&slot=" + pc.getKey() + "&key=" + pc.getApiKey() + "&" + pc.getSlot();
                }

                break;
        }

        return viewerUrl;
    }

    /**
     * Lists what to download for one stored item: all pages first, then all resources, each with
     * its server URL and target folder. Example: brochure 42 uses the folders
     * <productDir>/42/Pages/ and <productDir>/42/Resources/. A null object gives an empty list.
     */
    public static ArrayList<DocumentItem> buildDownloadList(Object object, WISDefinitions$ProductType productType, Context context) {
        ArrayList<DocumentItem> documentItemList = new ArrayList<>();

        if(object == null)
            return documentItemList;
        String productDir = getProductDir(context, productType);

        switch (productType) {
            case WISProductTypeBrochure:
                Brochure brochure = (Brochure) object;
                String brochureDir = productDir + "/" + brochure.getId() + "/";

                for (Brochure.PageItem pageItem: brochure.getPages()) {
                    DocumentItem documentItem = new DocumentItem();
                    documentItem.setUrl(pageItem.getUrl());
                    documentItem.setLocalPath(brochureDir + "Pages/");
                    documentItemList.add(documentItem);
                }

                for (Brochure.ResourceItem resourceItem : brochure.getResources()) {
                    DocumentItem documentItem = new DocumentItem();
                    documentItem.setUrl(resourceItem.getUrl());
                    documentItem.setLocalPath(brochureDir + "Resources/");
                    documentItemList.add(documentItem);
                }
                break;
            case WISProductTypePublication:
                Publication publication = (Publication) object;
                String publicationDir = productDir + "/" + publication.getId() + "/";

                for (Publication.PageItem pageItem: publication.getPages()) {
                    DocumentItem documentItem = new DocumentItem();
                    documentItem.setUrl(pageItem.getUrl());
                    documentItem.setLocalPath(publicationDir + "Pages/");
                    documentItemList.add(documentItem);
                }

                for (Publication.ResourceItem resourceItem : publication.getResources()) {
                    DocumentItem documentItem = new DocumentItem();
                    documentItem.setUrl(resourceItem.getUrl());
                    documentItem.setLocalPath(publicationDir + "Resources/");
                    documentItemList.add(documentItem);
                }
                break;
        }
        return documentItemList;
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it, outside this app.
     */
    public static void openInBrowser(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * Opens the URL in a Custom Tab built with default settings.
     */
    public static void openInCustomTab(Activity activity, String url) {
        new CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url));
    }

    /**
     * Parses the server JSON, creates the item's Pages and Resources folders, and writes
     * index.html. It then stores the item under its id, replacing any earlier entry with the same
     * id. It returns the new Brochure or Publication, or a bare Object when parsing or the HTML
     * write fails, so callers tell success from failure by the returned type.
     */
    public static Object saveProduct(Context context, WISDefinitions$ProductType productType, String jsonObject) {
        HashMap<Integer, Object> index = loadProductIndex(context, productType);
        Object object = new Object();

        switch (productType) {
            case WISProductTypeBrochure:
                Brochure newBrochure = parseBrochure(context, productType, jsonObject);

                if (newBrochure != null) {
                    String path = getProductDir(context, productType) + "/" + newBrochure.getId();

                    ensureDirectory(path + "/Pages", productType);
                    ensureDirectory(path + "/Resources", productType);
                    if (writeFile(path, "index.html", newBrochure.getHtml())) {
                        Log.i("WISBrochureProduct", "index.html was successfully created.");
                        // Emptied before storing, so index.json keeps only metadata while the HTML
                        // lives in index.html.
                        newBrochure.setHtml("");
                        index.put(newBrochure.getId(), newBrochure);
                        object = newBrochure;
                    } else {
                        Log.e("WISBrochureProduct", "index.html was not created.");
                    }
                }

                break;
            case WISProductTypePublication:
                Publication newPublication = parsePublication(context, productType, jsonObject);

                if (newPublication != null) {
                    String path = getProductDir(context, productType) + "/" + newPublication.getId();

                    ensureDirectory(path + "/Pages", productType);
                    ensureDirectory(path + "/Resources", productType);
                    if (writeFile(path, "index.html", newPublication.getHtml())) {
                        Log.i("WISBrochureProduct", "index.html was successfully created.");
                        newPublication.setHtml("");
                        index.put(newPublication.getId(), newPublication);
                        object = newPublication;
                    } else {
                        Log.e("WISBrochureProduct", "index.html was not created.");
                    }
                }

                break;
        }

        // Written on every call, including when nothing was added; in that case the index is
        // stored exactly as it was loaded.
        String indexJsonString = new Gson().toJson(index);
        FileStore.write(indexJsonString, getProductDir(context, productType) + "/index.json");

        return object;
    }

    /**
     * Creates or overwrites the file and reports whether the write finished without an exception.
     * The text is encoded with the platform default charset.
     */
    private static boolean writeFile(String path, String filename, String text) {
        boolean isWritten = false;
        File file = new File(path, filename);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(text.getBytes());
            isWritten = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isWritten;
    }

    /**
     * Every listed key is required. A missing or mistyped key throws JSONException, and the whole
     * result becomes null even if part of the brochure was already filled.
     */
    private static Brochure parseBrochure (Context context, WISDefinitions$ProductType productType, String jsonObject) {
        Brochure brochure = null;
        try {
            JSONObject jObject = new JSONObject(jsonObject);
            brochure = new Brochure();

            brochure.setId(jObject.getInt("id"));
            brochure.setTitle(jObject.getString("title"));
            brochure.setValidFrom(jObject.getString("validFrom"));
            brochure.setValidTo(jObject.getString("validTo"));
            brochure.setOnlineTo(jObject.getString("onlineTo"));
            brochure.setNumberOfPages(jObject.getInt("numberOfPages"));
            brochure.setDistributorName(jObject.getString("distributorName"));
            brochure.setCoverImageURL(jObject.getString("coverImageURL"));
            brochure.setHtml(jObject.getString("html"));

            // Shared prefix for the index URL and for each item's local path, ending in a slash;
            // for id 42 it is <productDir>/42/.
            String productDir = getProductDir(context, productType) + "/" + brochure.getId() + "/";
            brochure.setIndexUrl("file:///" + productDir + "index.html");

            JSONArray pages = jObject.getJSONArray("pages");

            ArrayList<Brochure.PageItem> pageItems = new ArrayList<>();
            for (int i = 0; i < pages.length(); ++i) {
                Brochure.PageItem pageItem = new Brochure.PageItem();

                pageItem.setPage(pages.getJSONObject(i).getInt("page"));
                pageItem.setUrl(pages.getJSONObject(i).getString("url"));
                pageItem.setFileName(pages.getJSONObject(i).getString("fileName"));
                pageItem.setLocalPath(productDir + "Pages/" + pageItem.getFileName());

                pageItems.add(pageItem);
            }
            brochure.setPages(pageItems);

            JSONArray resources = jObject.getJSONArray("resources");

            ArrayList<Brochure.ResourceItem> resourceItems = new ArrayList<>();
            for (int i = 0; i < resources.length(); ++i) {
                Brochure.ResourceItem resourceItem = new Brochure.ResourceItem();

                resourceItem.setUrl(resources.getJSONObject(i).getString("url"));
                resourceItem.setFileName(resources.getJSONObject(i).getString("fileName"));
                resourceItem.setLocalPath(productDir + "Resources/" + resourceItem.getFileName());

                resourceItems.add(resourceItem);
            }
            brochure.setResources(resourceItems);
        } catch (JSONException e) {
            e.printStackTrace();
            brochure = null;
        }

        return brochure;
    }

    /**
     * Works like parseBrochure, but reads onlineFrom instead of validFrom and validTo and has no
     * distributorName.
     */
    private static Publication parsePublication (Context context, WISDefinitions$ProductType productType, String jsonObject) {
        Publication publication = null;
        try {
            JSONObject jObject = new JSONObject(jsonObject);
            publication = new Publication();

            publication.setId(jObject.getInt("id"));
            publication.setTitle(jObject.getString("title"));
            publication.setOnlineFrom(jObject.getString("onlineFrom"));
            publication.setOnlineTo(jObject.getString("onlineTo"));
            publication.setNumberOfPages(jObject.getInt("numberOfPages"));
            publication.setCoverImageURL(jObject.getString("coverImageURL"));
            publication.setHtml(jObject.getString("html"));

            String productDir = getProductDir(context, productType) + "/" + publication.getId() + "/";
            publication.setIndexUrl("file:///" + productDir + "index.html");

            JSONArray pages = jObject.getJSONArray("pages");

            ArrayList<Publication.PageItem> pageItems = new ArrayList<>();
            for (int i = 0; i < pages.length(); ++i) {
                Publication.PageItem pageItem = new Publication.PageItem();

                pageItem.setPage(pages.getJSONObject(i).getInt("page"));
                pageItem.setUrl(pages.getJSONObject(i).getString("url"));
                pageItem.setFileName(pages.getJSONObject(i).getString("fileName"));
                pageItem.setLocalPath(productDir + "Pages/" + pageItem.getFileName());

                pageItems.add(pageItem);
            }
            publication.setPages(pageItems);

            JSONArray resources = jObject.getJSONArray("resources");

            ArrayList<Publication.ResourceItem> resourceItems = new ArrayList<>();
            for (int i = 0; i < resources.length(); ++i) {
                Publication.ResourceItem resourceItem = new Publication.ResourceItem();

                resourceItem.setUrl(resources.getJSONObject(i).getString("url"));
                resourceItem.setFileName(resources.getJSONObject(i).getString("fileName"));
                resourceItem.setLocalPath(productDir + "Resources/" + resourceItem.getFileName());

                resourceItems.add(resourceItem);
            }
            publication.setResources(resourceItems);
        } catch (JSONException e) {
            e.printStackTrace();
            publication = null;
        }

        return publication;
    }

    /**
     * Starts WISWebDocumentActivity, passing the document URL, the id, the numeric product type
     * and the browser settings as extras under fixed keys.
     */
    public static void startViewer(Activity activity, String url, int id, int productTypeTag, BrowserConfig browserConfig) {
        Intent intent = new Intent(activity, WISWebDocumentActivity.class);
        intent.putExtra("brochureUrlTag", url);
        intent.putExtra("identifierTag", id);
        intent.putExtra("productTypeTag", productTypeTag);
        intent.putExtra("documentBrowserConf", browserConfig);
        activity.startActivity(intent);
    }

    /**
     * Delegates to URLUtil.isValidUrl, which checks for a known scheme prefix rather than parsing
     * the whole URL.
     */
    public static boolean isValidUrl(String url) {
        return URLUtil.isValidUrl(url);
    }

    /**
     * True when the target has the page's scheme, host and port.
     */
    public static boolean isSameSite(String pageUrl, String target) {
        Uri page = Uri.parse(pageUrl);
        Uri other = Uri.parse(target);
        return TextUtils.equals(page.getScheme(), other.getScheme())
                && TextUtils.equals(page.getHost(), other.getHost()) && page.getPort() == other.getPort();
    }
}
