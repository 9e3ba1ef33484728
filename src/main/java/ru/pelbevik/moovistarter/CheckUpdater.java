/*
 * Downloads an XML update list on a background thread and parses it on the UI thread into
 * AppVersion objects, then hands the list to MainActivity.checkUpdateFinished. The URL passed to
 * execute goes to doInBackground, which calls downloadContent; its string result becomes the input
 * of onPostExecute. setContext must be called with the MainActivity before execute, because every
 * callback casts the stored context to MainActivity. Download and parse failures never leave the
 * task: they are printed and end in an empty or partial list.
 */
package ru.pelbevik.moovistarter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Задание для получения и разбора списка обновлений приложения
 */
public class CheckUpdater extends AsyncTask<String, Void, String> {
    /** Ссылка на интерфейс вызвавшей активити. Нужен для доступа к самой активити */
    private Context context = null;
    private String apkUrl = "";

    /**
     * Only the first argument is read, so execute needs at least one URL.
     */
    @Override
    protected String doInBackground(String ... url) {
        // Скачиваем контент
        return downloadContent(url[0]);
    }

    @Override
    protected void onPostExecute(String content) {
        super.onPostExecute(content);
        // The list is passed to MainActivity even when parsing fails, so an empty list is the
        // error signal: checkUpdateFinished then fails on get(-1) and shows the error screen.
        ArrayList<AppVersion> appVersions = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Запрещаем DOCTYPE, чтобы исключить внешние сущности в загруженном XML
            try {
                // If the parser does not support this feature, the exception is only printed and
                // parsing goes on with the default settings.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // An empty string, as returned by downloadContent on failure or in emergency mode, has
            // no root element, so parse throws SAXException and the list stays empty.
            Document document = builder.parse(new InputSource(new StringReader(content)));
            Element rootElement = document.getDocumentElement();

            Log.d("PARSE", "List of XML content:");

            // The expected shape is a root element whose children are entries, each with name,
            // beta, critical, url, md5 and size children. Text nodes between entries, such as
            // whitespace, are iterated too; they have no element children, so their AppVersion
            // keeps an empty name and is dropped below.
            NodeList firstNodeList = rootElement.getChildNodes();
            for (int i = 0; i < firstNodeList.getLength(); i++) {
                NodeList items = firstNodeList.item(i).getChildNodes();
                // A fresh AppVersion per entry means missing children keep the defaults: empty
                // strings, size 0, and beta and critical true.
                AppVersion appVersion = new AppVersion();
                for (int j = 0; j < items.getLength(); j++) {
                    Node node = items.item(j);
                    String nodeName = node.getNodeName();
                    // The try sits inside the inner loop, so one bad child only leaves that field
                    // at its default and the remaining children are still read. For example,
                    // <size>abc</size> throws NumberFormatException and size stays 0, while
                    // <name/> has no first child, throws NullPointerException and name stays
                    // empty.
                    try {
                        if (nodeName.equals("name")) {
                            appVersion.name = node.getFirstChild().getNodeValue();
                        }
                        if (nodeName.equals("beta")) {
                            // Only the exact text "yes" gives true; "no", "Yes" or any other text
                            // gives false.
                            appVersion.beta = node.getFirstChild().getNodeValue().equals("yes");
                        }
                        if (nodeName.equals("critical")) {
                            appVersion.critical = node.getFirstChild().getNodeValue().equals("yes");
                        }
                        if (nodeName.equals("url")) {
                            appVersion.url = node.getFirstChild().getNodeValue();
                        }
                        if (nodeName.equals("md5")) {
                            appVersion.md5 = node.getFirstChild().getNodeValue();
                        }
                        if (nodeName.equals("size")) {
                            appVersion.size = Integer.parseInt(node.getFirstChild().getNodeValue());
                        }

                    }
                    catch (NullPointerException | NumberFormatException e) {
                        //TODO Reciever error/ show and write error notification
                        e.printStackTrace();
                    }
                }
                // Entries without a name are skipped, so the list holds the named entries in
                // document order, and checkUpdateFinished takes the last of them.
                if (!appVersion.name.equals("")) {
                    appVersions.add(appVersion);
                }
            }
        } catch (ParserConfigurationException e) {
            //TODO Reciever error/ show and write error notification
            e.printStackTrace();
        } catch (SAXException e) {
            //TODO Reciever error/ show and write error notification
            e.printStackTrace();
        } catch (IOException e) {
            //TODO Reciever error/ show and write error notification
            e.printStackTrace();
        }

        ((MainActivity)context).checkUpdateFinished(appVersions);
    }

    /**
     * Сеттер для поля с контекстом вызвавшей активити
     * @param context
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Функция для скачивания содержимого по URL
     * @param url
     * @return
     */
    public String downloadContent(String url) {

        // fake emergency mode
        if (((MainActivity) context).emergencyMode) {
            // No request is made, and the empty string leads onPostExecute to an empty list and
            // the error screen.
            return "";
        }

        HttpGet request;

        try {
            request = new HttpGet(url);

            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 10000;
            // With both timeouts at 10000 ms, a silent server ends the request after about 10 s to
            // connect, or 10 s without data on a read.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) in milliseconds. This is the timeout for waiting for data.
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            // BasicResponseHandler returns the body as a string for 2xx responses and throws
            // HttpResponseException, an IOException, for other status codes, so an HTTP error also
            // reaches the catch below.
            return httpClient.execute(request, responseHandler);

        } catch (IOException e) {
            ((MainActivity) context).updateError();
            // updateError is called here on the worker thread and switches to the UI thread
            // itself. The method still returns "", so onPostExecute later also reports an empty
            // list.
            e.printStackTrace();
        }
        catch (Exception e) {
            ((MainActivity) context).updateError();
            e.printStackTrace();
        }

        return "";
    }

    public void startUpdater(File pathToApk) {
        // Logs the path and delegates installation to MainActivity.startUpdater.
        Log.d("PELBEVIK", "pathToApk = " + pathToApk.toString());
        ((MainActivity)context).startUpdater(pathToApk);
    }
}
