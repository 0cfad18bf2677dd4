/*
 * Host glue for the start command and tests: stands in for a person looking at the screen. It
 * lists the texts a window shows (text views, buttons, and the title/value/unit the app's dial
 * gauges draw) and writes a PNG of a view (needs @GraphicsMode(NATIVE)).
 */
package com.garmin.android.apps.mech.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmin.android.apps.mech.widget.Dial;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class ScreenDump {
	private ScreenDump() {
	}

	/** The shown texts under root, one per view, skipping the subtree with id skipId (0: none). */
	public static List<String> visibleTexts(View root, int skipId) {
		List<String> out = new ArrayList<String>();
		collect(root, skipId, out);
		return out;
	}

	private static void collect(View v, int skipId, List<String> out) {
		if (v.getVisibility() != View.VISIBLE || (skipId != 0 && v.getId() == skipId)) {
			return;
		}
		String text = null;
		if (v instanceof TextView) {
			CharSequence t = ((TextView)v).getText();
			text = t != null ? t.toString().trim() : null;
		} else if (v instanceof Dial) {
			text = (field(v, "mTitle") + " " + field(v, "mValue") + field(v, "mValueText") + " " + field(v, "mUnit")).trim();
		}
		if (text != null && text.length() > 0) {
			out.add(name(v) + text.replace('\n', ' '));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup)v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), skipId, out);
			}
		}
	}

	private static String field(View v, String name) {
		try {
			Object o = ReflectionHelpers.getField(v, name);
			return o != null ? o.toString() : "";
		} catch (RuntimeException e) {
			return "";
		}
	}

	private static String name(View v) {
		if (v.getId() != View.NO_ID) {
			try {
				return "[" + v.getResources().getResourceEntryName(v.getId()) + "] ";
			} catch (RuntimeException e) {
				// an id without a name
			}
		}
		return "";
	}

	/** Draws the view (laid out already) into a bitmap and writes it as PNG. */
	public static File savePng(View view, File file) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getAbsoluteFile().getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}
}
