/*
 * Downloads an apk on a background thread into the path given by setApkPath, computing its MD5
 * while writing, and on success hands the file to MainActivity.startUpdater for installation.
 * execute takes the URL and an optional expected md5; an empty md5 skips the check. setContext and
 * setApkPath must be called before execute, because the download writes to apkPath and every
 * callback casts the context to MainActivity. Every failure calls updateError and yields null,
 * which onPostExecute ignores.
 */
package ru.pelbevik.moovistarter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Задание для скачивания apk файла обновления
 */
public class SelfUpdater extends AsyncTask<String, Void, File> {
    /** Ссылка на интерфейс вызвавшей активити. Нужен для доступа к самой активити */
    private Context context = null;
    private String apkPath = "";
    /** Ожидаемая контрольная сумма md5 скачиваемого файла (пустая строка - не задана) */
    private String apkMd5 = "";

    @Override
    protected File doInBackground(String ... params) {
        if (params.length > 1 && params[1] != null) {
            // The second argument is optional and trimmed, so " ABC\n" is compared as "ABC".
            // Without it apkMd5 stays "" and no check is made.
            apkMd5 = params[1].trim();
        }
        return downloadApk(params[0]);
    }

    @Override
    protected void onPostExecute(File pathToFile) {
        super.onPostExecute(pathToFile);

        // null means the download or the checksum failed and updateError has already shown the
        // error, so nothing more is done.
        if (pathToFile != null) {
            ((MainActivity)context).startUpdater(pathToFile);
        }

    }

    public void setApkPath(String path) {
        this.apkPath = path;
        Log.d("PELBEVIK", "apkPath = " + apkPath);
    }

    /**
     * Сеттер для поля с контекстом вызвавшей активити
     * @param context
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Функция для скачивания файла
     * @param urlStr ссылка на файл
     * @return
     */
    public File downloadApk(String urlStr) {
        int count;
        try {
            URL url = new URL(urlStr);
            url.openConnection();
            // The stream is buffered with 10 KB, while reads below use a 1 KB array.
            InputStream input = new BufferedInputStream(url.openStream(), 10 * 1024);
            
            File pathToNewApk = new File(apkPath);
            Log.d("PELBEVIK", "Start downloading to folder "+pathToNewApk);
            
            // FileOutputStream truncates an existing file at apkPath, so a previous download is
            // replaced.
            OutputStream output = new FileOutputStream(pathToNewApk);

            byte data[] = new byte[1024];

            MessageDigest digest = MessageDigest.getInstance("MD5");

            int total = 0;

            try {
                // Each chunk is written and fed to the digest with the same offset and count, so
                // the digest covers exactly the bytes in the file. total is used only for logging.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    Log.d("PELBEVIK", "Downloaded size = "+total);

                    output.write(data, 0, count);
                    digest.update(data, 0, count);
                }
            } finally {
                // finally closes both streams even when a read or write throws; the exception then
                // reaches the outer catch.
                output.close();
                input.close();
            }

            // The comparison ignores case, so an uppercase expected hex string matches the
            // lowercase toHex output. On a mismatch the file is deleted, so no unverified apk is
            // left for installation.
            if (!apkMd5.isEmpty() && !toHex(digest.digest()).equalsIgnoreCase(apkMd5)) {
                Log.d("PELBEVIK", "md5 of downloaded file does not match");
                pathToNewApk.delete();
                ((MainActivity)context).updateError();
                return null;
            }

            return pathToNewApk;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            //TODO install old version
            ((MainActivity)context).updateError();
        }catch (FileNotFoundException e) {
            e.printStackTrace();
            //TODO install old version
            ((MainActivity)context).updateError();
        } catch (IOException e) {
            e.printStackTrace();
            //TODO install old version
            ((MainActivity)context).updateError();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            ((MainActivity)context).updateError();
        }

        return null;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff turns the signed byte into 0..255 before formatting, so byte -1 becomes
            // "ff" rather than a negative number, and %02x pads byte 10 to "0a". A 16-byte MD5
            // gives 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Передаёт скачанный apk файл установщику (MainActivity.startUpdater)
     * @param pathToApk путь к файлу
     */
    public void startUpdater(File pathToApk) {
        // Delegates to MainActivity.startUpdater; onPostExecute calls MainActivity directly
        // instead.
        Log.d("PELBEVIK", "pathToApk = " + pathToApk.toString());
        ((MainActivity)context).startUpdater(pathToApk);
    }
}
