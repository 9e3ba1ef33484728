/*
 * Runs MainActivity under Robolectric as a device would, then prints what its screen shows and
 * every intent it started. The static helpers are shared with MainActivityTest. installMainApp and
 * setTopTask must run before the activity is built, because they set up the package manager and
 * the running tasks it will see. idleUntil then drives the main looper until the activity either
 * starts something or shows the OK button. The "installed" system property decides whether the
 * main app is present.
 */
package ru.pelbevik.moovistarter;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Запуск MainActivity так, как её запускает устройство (здесь устройство - Robolectric).
 * Это не тест: mvn test его не запускает, его запускает ./start.
 * По умолчанию основное приложение не установлено; с -Dinstalled=true установлено.
 * Печатает, что показывает экран, и все интенты, запущенные активностью.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
    /** Основное приложение, которое запускает MainActivity */
    static final String MAIN_APP = "com.pelbevik.tv.hoteltv";

    /** Ставит основное приложение с его MAIN/LAUNCHER-активностью */
    static void installMainApp() {
        // The class name is the package plus ".MainActivity", the same naming that setTopTask
        // uses.
        ComponentName activity = new ComponentName(MAIN_APP, MAIN_APP + ".MainActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter lets a launcher query for MAIN_APP resolve to this activity;
        // addActivityIfNotPresent keeps repeated calls from registering it twice.
        pm.addIntentFilterForActivity(activity, filter);
    }

    /** Задача на переднем плане: её верхняя активность из пакета packageName */
    static void setTopTask(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".MainActivity");
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        // setTasks replaces the whole list, so the last call wins; MainActivityTest relies on this
        // when it switches the top task between two starts.
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /**
     * Крутит главный цикл, пока не выполнится условие (не дольше 10 с), и ещё немного,
     * чтобы выполнилось и то, что работа успела поставить в очередь после этого
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 s of wall-clock time. The condition is checked first, so one that is
        // already true skips the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The sleep gives background threads time to post their results before the looper is
            // idled. On timeout the method returns without failing, and the caller's assertions
            // catch it.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(200);
        // A final pass runs whatever was posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean shown(MainActivity activity, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both give false. An id missing from the
        // layout throws NullPointerException.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void start() throws InterruptedException {
        // Boolean.getBoolean reads a system property and is true only for "true" in any case; if
        // the property is absent, the result is false.
        if (Boolean.getBoolean("installed")) {
            installMainApp();
            // Устройство всегда видит задачу самого стартового приложения
            setTopTask(RuntimeEnvironment.getApplication().getPackageName());
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // peekNextStartedActivity does not consume the intent, so the loop below still prints it.
        idleUntil(() -> shadow.peekNextStartedActivity() != null || shown(activity, R.id.button_ok));

        System.out.println("header:   " + ((TextView) activity.findViewById(R.id.header)).getText());
        System.out.println("text:     " + ((TextView) activity.findViewById(R.id.text)).getText());
        System.out.println("OK:       " + (shown(activity, R.id.button_ok) ? "shown" : "hidden"));
        System.out.println("progress: " + (shown(activity, R.id.progress) ? "shown" : "hidden"));
        // Each call removes the intent it returns, so the loop drains the started intents in order
        // and stops at null.
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            System.out.println("started:  " + intent.getAction() + " " + intent.toUri(0));
        }
    }
}
