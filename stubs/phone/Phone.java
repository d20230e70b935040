/*
 * The start: plays the phone that the app runs on, with Robolectric as its host. It starts the back
 * end replacement (backend.BackEnd) at the port that the app's domain string names, launches the
 * activity that AndroidManifest.xml marks MAIN/LAUNCHER, and reads the user's actions from standard
 * input, one a line, printing the screen after each. The tests drive the app through it too.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.covrmgr.android.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import backend.BackEnd;

public class Phone {
    private final Application app = RuntimeEnvironment.getApplication();
    public final BackEnd backEnd;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int toastsSeen, mailSeen;

    public Phone() throws Exception {
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        int port = Uri.parse(app.getString(R.string.softserve_prod_api_domain)).getPort();
        backEnd = new BackEnd(port, Path.of("stubs/backend/accounts.json"));
    }

    public void stop() {
        stack.forEach(ActivityController::close);
        backEnd.stop();
    }

    /** Launches the app as its launcher icon would, and returns the screen. */
    public String launch() throws Exception {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return settle();
    }

    /** Carries out one action (see README) and returns the screen that follows. */
    public String act(String line) throws Exception {
        String action = line.trim().split("\\s+")[0];
        String[] w = line.trim().split("\\s+", action.equals("pref") ? 4 : 3);
        String arg = w.length > 1 ? w[1] : "";
        switch (action) {
            case "type":
                ((TextView) find(arg)).setText(w.length > 2 ? w[2] : "");
                break;
            case "tap":
                find(arg).performClick();
                break;
            case "back":
                if (dialog() != null) dialog().cancel();
                else top().onBackPressed();
                break;
            case "restart":
                stack.forEach(ActivityController::close);
                stack.clear();
                shadowOf(app).clearNextStartedActivities();
                return launch();
            case "pref":
                app.getSharedPreferences(arg, 0).edit().putString(w[2], w[3]).commit();
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg)));
                break;
            case "js":
                Object bridge = shadowOf(webView()).getJavascriptInterface("Android");
                Method method = bridge.getClass().getMethod(arg);
                if (!method.isAnnotationPresent(JavascriptInterface.class)) throw new NoSuchMethodException(arg);
                // the page's script reaches the bridge on a thread of its own, not on the main thread
                Thread page = new Thread(() -> {
                    try {
                        method.invoke(bridge);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
                page.start();
                page.join();
                break;
            case "link":
                shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), arg);
                break;
            case "fail":
                shadowOf(webView()).getWebViewClient().onReceivedError(webView(), WebViewClient.ERROR_HOST_LOOKUP,
                        "net::ERR_NAME_NOT_RESOLVED", shadowOf(webView()).getLastLoadedUrl());
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + action);
        }
        return settle();
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        controller.create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
    }

    /** Lets the main thread and the HTTP calls in flight run until nothing more happens. */
    private String settle() throws Exception {
        String out = "";
        for (int quiet = 0; quiet < 5; quiet++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http"))) {
                quiet = -1;
            }
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; quiet = -1) {
                if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    out += "opens " + next.getComponent().getClassName().replaceAll(".*\\.", "") + "\n";
                    open(next);
                } else {
                    out += "leaves the app: " + next.getAction() + " " + next.getData() + "\n";
                }
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    c.close();
                    stack.remove(c);
                    quiet = -1;
                }
            }
            Thread.sleep(20);
        }
        return out + screen();
    }

    private String screen() {
        StringBuilder s = new StringBuilder("== ").append(top() == null ? "(app closed)" : top().getClass().getSimpleName()).append('\n');
        for (View root : roots()) describe(root, s);
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            View t = toasts.get(toastsSeen).getView();
            s.append("toast: ").append(((TextView) t.findViewById(R.id.tv_toast_title)).getText()).append(" - ")
                    .append(((TextView) t.findViewById(R.id.tv_toast_message)).getText()).append('\n');
        }
        for (; mailSeen < backEnd.mail.size(); mailSeen++) s.append("mail: ").append(backEnd.mail.get(mailSeen)).append('\n');
        return s.toString();
    }

    private void describe(View v, StringBuilder s) {
        if (!v.isShown()) return;
        boolean field = v instanceof TextInputLayout || v instanceof WebView;
        if (v.getId() != View.NO_ID && v.getId() >>> 24 == 0x7f && (field || !(v instanceof ViewGroup))) {
            s.append(app.getResources().getResourceEntryName(v.getId()));
            TextView t = v instanceof TextInputLayout ? ((TextInputLayout) v).getEditText() : v instanceof TextView ? (TextView) v : null;
            CharSequence hint = v instanceof TextInputLayout ? ((TextInputLayout) v).getHint() : t == null ? null : t.getHint();
            if (t != null) s.append(" \"").append(t.getText()).append('"');
            if (hint != null) s.append(" hint: ").append(hint);
            if (t != null && t.getError() != null) s.append(" error: ").append(t.getError());
            if (!v.isEnabled()) s.append(" (off)");
            if (v instanceof WebView) {
                s.append(' ').append(shadowOf((WebView) v).getLastLoadedUrl())
                        .append(" headers: ").append(shadowOf((WebView) v).getLastAdditionalHttpHeaders());
            }
            s.append('\n');
        }
        if (v instanceof ViewGroup && !field) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), s);
        }
    }

    private Dialog dialog() {
        if (!(top() instanceof FragmentActivity)) return null;
        for (Fragment f : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) return ((DialogFragment) f).getDialog();
        }
        return null;
    }

    /** The open dialog's window first, then the top activity's. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (dialog() != null) roots.add(dialog().getWindow().getDecorView());
        if (top() != null) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private View find(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        for (View root : roots()) {
            View v = id == 0 ? null : root.findViewById(id);
            // a TextInputLayout is typed into and tapped through its EditText
            if (v instanceof TextInputLayout) v = ((TextInputLayout) v).getEditText();
            if (v != null && v.isShown()) return v;
        }
        throw new IllegalArgumentException("no view " + name + " on the screen");
    }

    private WebView webView() {
        return top().findViewById(R.id.webView1);
    }

    /** Runs the phone under Robolectric, with the actions from standard input. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Phone phone = new Phone();
            try {
                System.out.print(phone.launch());
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.isBlank() || line.startsWith("#")) continue;
                    System.out.println("> " + line);
                    try {
                        System.out.print(phone.act(line));
                    } catch (Exception e) {
                        System.out.println("error: " + e);
                    }
                }
            } finally {
                phone.stop();
            }
        }
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
