package javax.midp.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tordetix.android.ui.ViewHost;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.midp.ui.Font;

/**
 * The MIDlet base. The activity sets the statics before it creates the MIDlet, then drives the
 * life cycle through start, pause and destroyApp. Screens reach the activity's views through the
 * MIDlet, which is also the view host of the option lists.
 */
public abstract class AppContext implements ViewHost {
	public static Activity activity;

	public static Context context;

	public static ViewHelper helper;

	public static ViewHost viewHost;

	private static Properties settings;

	private final Handler handler = new Handler(Looper.getMainLooper());

	protected AppContext() {
		viewHost = this;
	}

	protected abstract void startApp();

	protected abstract void pauseApp();

	public abstract void destroyApp(boolean unconditional);

	/**
	 * The activity's way in: startApp and pauseApp stay protected, as in MIDP.
	 */
	public final void start() {
		startApp();
	}

	public final void pause() {
		pauseApp();
	}

	public void notifyDestroyed() {
		activity.finish();
	}

	/**
	 * The settings file that ships with the app, javax/midp/app/app.properties.
	 */
	public static synchronized Properties settings() {
		if (settings == null) {
			settings = new Properties();
			try {
				InputStream in = AppContext.class.getResourceAsStream("app.properties");
				settings.load(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return settings;
	}

	public String getAppProperty(String key) {
		return settings().getProperty(key);
	}

	/**
	 * An application property, or else the system property of that name.
	 */
	public String getProperty(String key) {
		String value = getAppProperty(key);
		return value != null ? value : System.getProperty(key);
	}

	public void openUrl(String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Override
	public void post(Runnable action) {
		handler.post(action);
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	public ViewHelper getInflater() {
		return helper;
	}

	public Activity getActivity() {
		return activity;
	}

	public Context getContext() {
		return context;
	}

	public ViewHost getViewHost() {
		return this;
	}

	/**
	 * Items are attached on the thread that appends them; views made there need a looper.
	 */
	public void prepare() {
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
	}

	/**
	 * Takes "type.name", such as "layout.midpform".
	 */
	@Override
	public int findId(String name) {
		int dot = name.indexOf('.');
		return context.getResources().getIdentifier(name.substring(dot + 1),
				name.substring(0, dot), context.getPackageName());
	}

	@Override
	public View getView(int id) {
		return helper.inflate(id);
	}

	@Override
	public void setLabel(TextView label) {
		ViewHelper.apply(label);
	}

	/**
	 * Inflates layouts, and sets the text of screen views in the game's medium font size.
	 */
	public static class ViewHelper {
		public static void apply(View view) {
			if (view instanceof TextView) {
				((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, Font.SIZE_MEDIUM);
			}
		}

		public void style(View view) {
			apply(view);
		}

		public View inflate(int id) {
			return LayoutInflater.from(activity).inflate(id, null);
		}
	}
}
