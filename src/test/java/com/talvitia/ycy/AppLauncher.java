package com.talvitia.ycy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The README's start command: runs the app under Robolectric, its host, beside the stand-in server.
 * It opens the launcher activity, lets the splash pass, waits for the home tab's data, then writes
 * target/screenshot.png and prints the visible text.
 */
public class AppLauncher extends AppTestCase {

	@Test
	public void launch() throws Exception {
		final Activity main = startApp();
		// The scroll view shows only once the home tab's data has arrived, so the screenshot has
		// content.
		waitFor(() -> main.findViewById(com.talvitia.mmx.R.id.scrollView).isShown());
		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			// PNG is lossless and ignores the quality argument.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of " + main.getClass().getSimpleName() + " (target/screenshot.png):");
		printText(root);
	}

	private static void printText(View view) {
		// A hidden view is skipped together with all its children.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printText(((ViewGroup) view).getChildAt(i));
	}
}
