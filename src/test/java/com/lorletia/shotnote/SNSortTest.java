package com.lorletia.shotnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SNSortTest {

	@Test
	public void toggleCyclesAndPersistsSortIndex() {
		Context context = RuntimeEnvironment.getApplication();
		SNSortInfo.setSortInfoIdx(context, 3);
		assertEquals("number", SNSortInfo.getSortKey());
		SNSortInfo.toggleSortInfoIdx(context);
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt("sort_idx", -1));
		assertEquals("take_date", SNSortInfo.getSortKey());
		SNSortInfo.toggleSortInfoIdx(context);
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("sort_idx", -1));
		assertEquals(R.string.sort_title_asc, SNSortInfo.getMessageId());
		SNSortInfo.setSortInfoIdx(context, 7);
		assertEquals(0, SNSortInfo.getSortInfoIdx());
	}

	@Test
	public void sortPanelOffersEveryChoiceButTheCurrentOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SNSortInfo.setTagListMode(false);
		SNSortInfo.setSortInfoIdx(activity, SNSortInfo.LABEL_DATE);
		FrameLayout parent = new FrameLayout(activity);
		LinearLayout holder = new LinearLayout(activity);
		SNSortButton button = new SNSortButton(activity, null);
		holder.addView(button, new LinearLayout.LayoutParams(100, 100));
		parent.addView(holder);
		activity.setContentView(parent, new ViewGroup.LayoutParams(480, 800));
		ImageView icon = new ImageView(activity);
		icon.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
		button.setParentView(parent);
		button.setIconView(icon);
		button.setIncludeTag(true);
		final ArrayList<String> pressed = new ArrayList<String>();
		button.setListener(new SNSortButton.SNSortButtonListener() {
			@Override
			public void onSortMenuPressed(int id, boolean tagListMode) {
				pressed.add(id + (tagListMode ? "t" : ""));
			}
		});
		parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 480, 800);
		button.onLongClick(button);

		ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) parent.getChildAt(1)).getChildAt(0)).getChildAt(0);
		assertEquals(5, buttons.getChildCount());
		for (int i = 1; i < buttons.getChildCount(); i++) {
			((ViewGroup) buttons.getChildAt(i)).getChildAt(0).performClick();
		}
		assertEquals("[1, 0, 0t, 3]", pressed.toString());
	}

	@Test
	public void sectionLabelsChangeOnlyWithTheKey() {
		SNSectionInfo title = new SNSectionInfo("title", 1, "-");
		assertEquals("A", title.getSectionLabel("Apple"));
		assertNull(title.getSectionLabel("Avocado"));
		assertEquals("B", title.getSectionLabel("Banana"));
		assertEquals("-", title.getSectionLabel(""));
		SNSectionInfo number = new SNSectionInfo("number", 3, "none");
		assertEquals("12", number.getSectionLabel("12"));
		assertNull(number.getSectionLabel("12"));
		assertEquals("none", number.getSectionLabel(null));
	}
}
