/*
 * Launcher activity that keeps one other package in front: on every start and every screen-on
 * broadcast it launches that package if it is installed and not on top, and otherwise runs the
 * update chain. The chain goes from checkNewApk starting CheckUpdater, to the callback
 * checkUpdateFinished picking the last listed version, to downloadNewApk starting SelfUpdater, to
 * startUpdater handing the downloaded apk to the system installer. Any failure on the way calls
 * updateError, whose OK button restarts the chain at checkNewApk. The background tasks call back
 * through public methods, some of them from worker threads.
 */
package ru.pelbevik.moovistarter;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Главная активность стартового приложения.
 * При Start проверяет наличие основного приложения и стартует его
 * При отсутствии основного приложений запускает обновление
 */
public class MainActivity extends AppCompatActivity {
    /** Название основного пакета */
    private static final String MOOVITV_PACKAGE = "com.pelbevik.tv.hoteltv";

    /**
     * Переменная для эмуляции заклинивания процесса на скачивании списка дистрибутивов для обновления
     */
    public boolean emergencyMode = false;

    /** Обработчик пробуждения устройства (Broadcast Reciever)*/
    private ScreenOnReciever mScreenReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("PELBEVIK", "onCreate called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Регистрируем Receiver
        if (mScreenReceiver != null) {
            // On a new activity instance the field is still null, so this only runs if onCreate is
            // called again on the same instance.
            unregisterReceiver(mScreenReceiver);
        }
        Log.d("PELBEVIK", "Register ACTION_SCREEN_ON reciever");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        mScreenReceiver = new ScreenOnReciever();
        // Screen-on broadcasts are only delivered to receivers registered in code like this. It
        // stays registered until onDestroy, so it fires while the activity exists, even in the
        // background.
        registerReceiver(mScreenReceiver, filter);
    }

    @Override
    protected void onStart() {
        Log.d("PELBEVIK", "onStart called");
        super.onStart();
        // onStart runs every time the activity becomes visible again, so returning to this
        // launcher relaunches the main app or restarts the update check.
        startExistingApp();
    }

    @Override
    protected void onDestroy() {
        // Releases the receiver registered in onCreate so it does not outlive the activity.
        unregisterReceiver(mScreenReceiver);
        super.onDestroy();
    }

    /**
     * Запускаем активити основного приложения
     */
    public void startExistingApp() {
        // Проверяем, установлено ли основное приложение
        if (isPackageInstalled(this, MOOVITV_PACKAGE)) {
            // Если основное приложение уже запущено, то ничего не делаем, а
            // если было закрыто, то включаем
            // Проверяем, запущено ли основное приложение
            if (isForeground(this, MOOVITV_PACKAGE)) {
                Log.d("PELBEVIK", "Package " + MOOVITV_PACKAGE + " already started");
            }
            else {
                // Стартуем
                Log.d("PELBEVIK", "Start main activity of " + MOOVITV_PACKAGE);
                startActivity(getPackageManager().getLaunchIntentForPackage(MOOVITV_PACKAGE));
            }
        }
        else {
            // Пакет не установлен, будем ставить
            checkNewApk();
        }
    }
    
    /**
     * Метод для проверки запущена ли активити
     *
     * @param context
     * @param packageName имя пакета
     * @return true/false
     */
    public boolean isForeground(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) returns at most the single most recent task, so only the top
        // activity's package is compared; the result is true only when the package is in front,
        // not merely running.
        List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
        boolean isActive = false;

        if (task.get(0).topActivity.getPackageName().equals(packageName))
        {
            isActive = true;
        }
        return isActive;
    }

    /**
     * Функция проверки наличия новых обновлений на сервере автоматического обновления
     */
    public void checkNewApk() {
        /**
         * Скачать с updateUrl основного пакета файл с описанием обновлений
         */
        // Готовим задание на скачивание с сервера описания обновлений
        TextView header = findViewById(R.id.header);
        // Switches the screen to the update state, with the progress shown and the OK button
        // hidden, which also undoes what updateError displayed when this runs as a retry.
        header.setText(R.string.update_header);
        TextView mText = findViewById(R.id.text);
        mText.setText(R.string.update_progress);
        findViewById(R.id.button_ok).setVisibility(View.GONE);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);

        CheckUpdater task = new CheckUpdater();
        task.setContext(this);

        // The string resource holds the update list URL; CheckUpdater reports back through
        // checkUpdateFinished.
        task.execute(getString(R.string.pelbevik_update_xml));
    }

    /**
     * Функция-колбек, вызваемая из задания CheckUpdater при завершении скачивания списка обновлений.
     * Функция анализирует наличие новых версий и если они есть, то запускает их скачивание
     * @param appVersions
     */
    public void checkUpdateFinished(ArrayList<AppVersion> appVersions) {
        // Если есть новые версии, то загрузим последнюю:
        try {
            // Получим последний элемент списка
            AppVersion appVersion = appVersions.get(appVersions.size()-1);
            // An empty list makes the get above throw IndexOutOfBoundsException, which is caught
            // below as an update error. Otherwise the last entry is used whatever its beta,
            // critical or size values, e.g. entries 1.0, 1.1, 1.2 give 1.2.
            TextView header = findViewById(R.id.header);
            header.setText(R.string.update_header);
            TextView mText = findViewById(R.id.text);
            String text = getString(R.string.update_description);
            // The {VERSION} placeholder in the description text is replaced by the entry's name.
            text = text.replace("{VERSION}", appVersion.name);
            mText.setText(text);
            // Passes the listed md5 so that SelfUpdater checks the downloaded file against it.
            downloadNewApk(appVersion.url, appVersion.md5);
        }
        catch (Exception e) {
            updateError();
            e.printStackTrace();
        }
    }

    /**
     * Запуск процесса обновления
     */
    public void downloadNewApk(String url) {
        // Entry point without a checksum: an empty md5 tells SelfUpdater to skip verification.
        downloadNewApk(url, "");
    }

    private void downloadNewApk(String url, String md5) {
        SelfUpdater updater = new SelfUpdater();
        // Устанавливаем context
        updater.setContext(this);
        // Устаналиваем путь для apk файла
        updater.setApkPath(getCacheDir()+"/moovitv.apk");
        // The apk goes to a fixed file in the app cache dir, so each download overwrites the
        // previous one. A null md5 becomes "", which SelfUpdater treats as unset.
        updater.execute(url, md5 != null ? md5 : "");
    }

    /**
     * Метод для запуска устоновшика нового apk
     * @param pathToApk путь к скаченному файлу с установочными данными
     */
    public void startUpdater(File pathToApk) {
        Log.d("PELBEVIK", "in mainActivity pathToApk = " + pathToApk.toString());

        Log.d("PELBEVIK", "apk.isFile() = " + pathToApk.isFile()+"; "+(pathToApk.canRead()?"can read":"no read prm")+"; "+(pathToApk.canWrite()?"can write":"no write prm")+"; "+(pathToApk.canExecute()?"can exec":"no exec prm"));
        try {
            // chmod 666 gives every user read and write access to the file in the app's private
            // cache dir, so other processes such as the installer can read it.
            String command = "chmod 666 " + pathToApk.toString();
            Log.d("PELBEVIK", command);
            // exec starts chmod without waiting for it to finish, so the log below can still show
            // the old permissions.
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            e.printStackTrace();
            // A failure here shows the error screen, but the install attempt below still runs.
            updateError();
        }
        try {
            Log.d("PELBEVIK", "after chmod apk.isFile() = " + pathToApk.isFile() + "; " + (pathToApk.canRead() ? "can read" : "no read prm") + "; " + (pathToApk.canWrite() ? "can write" : "no write prm") + "; " + (pathToApk.canExecute() ? "can exec" : "no exec prm"));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // ACTION_VIEW with the package-archive MIME type and a file Uri opens the system
            // package installer for the apk.
            intent.setDataAndType(Uri.fromFile(pathToApk), "application/vnd.android.package-archive");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            updateError();
        }
    }

    public void updateError() {
        // Поскольку мы находимся в потоке, а нам нужно обновить UI, то будем использовать следующий код и runOnUiThread
        this.runOnUiThread(new Runnable() {
            public void run() {
                TextView header = findViewById(R.id.header);
                header.setText(R.string.update_header);
                TextView mText = findViewById(R.id.text);
                mText.setText(R.string.updating_error);
                // Showing OK and hiding the progress turns the screen into a retry prompt. The
                // click handler restarts the whole chain from checkNewApk, which hides the button
                // again.
                findViewById(R.id.button_ok).setVisibility(View.VISIBLE);
                findViewById(R.id.progress).setVisibility(View.GONE);
                findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Проверим не появились ли нужные обновления
                        checkNewApk();
                    }
                });
            }
        });
    }

    private boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            // GET_ACTIVITIES only widens the returned info. The lookup itself shows that the
            // package is installed, and NameNotFoundException means it is not.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Класс для обработки событий от системы управления электропитанием устройства.
     * При пробуждении устройства запускает основное приложение.
     */
    class ScreenOnReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("PELBEVIK", "Broadcast message SCREEN_ON recieved");
            try {
                // The inner class calls the outer activity's method. Exceptions are printed so
                // that a failing launch does not propagate out of onReceive.
                startExistingApp();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
