/*
 * Checks under Robolectric that packaged resources resolve through R. A dialog button layout must
 * inflate to a FrameLayout holding a TextView with id text, and the edit string must resolve to
 * its expected text.
 */
package com.talvitia.mmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

	@Test
	public void fixedIdsResolveInThePackagedResources() {
		Context context = RuntimeEnvironment.getApplication();
		// Inflated without a parent, so the instanceof check sees the layout's own root class.
		View button = LayoutInflater.from(context).inflate(R.layout.view_dialog_button, null);
		assertTrue(button instanceof FrameLayout);
		assertTrue(button.findViewById(R.id.text) instanceof TextView);
		assertEquals("编辑", context.getString(R.string.text_edit));
	}
}
