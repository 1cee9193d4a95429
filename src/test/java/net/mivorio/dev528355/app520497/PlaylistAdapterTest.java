package net.mivorio.dev528355.app520497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	@Test
	public void bindsRowsAndReportsAClickAndAContextMenu() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist playlist = new Playlist.PlaylistExpander("list", "screen").expand(new String[] {"a.ogg", "b.ogg", "c.ogg"},
				new String[] {"A", "B", "C"}, new String[] {"first", "second", "third"}, new String[] {"asset", "asset", "asset"}).build();
		playlist.setCurrentIndex(1);
		final List<Integer> clicks = new ArrayList<>();
		final List<Integer> menus = new ArrayList<>();
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				clicks.add(position);
			}
		}, new PlaylistAdapter.ContextMenuListener() {
			@Override
			public void onCreateItemContextMenu(ContextMenu menu, int position) {
				menus.add(position);
				menu.add(6, position, 0, "Track info");
			}
		}, playlist, R.layout.audio_list_row_audio602811));
		activity.setContentView(recycler);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(3, recycler.getChildCount());
		View row = recycler.getChildAt(2);
		assertEquals("C", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("third", ((TextView) row.findViewById(R.id.description)).getText().toString());
		assertFalse(row.isSelected());
		View current = recycler.getChildAt(1);
		assertTrue(current.isSelected());
		assertEquals(Typeface.BOLD, ((TextView) current.findViewById(R.id.title)).getTypeface().getStyle());

		row.performClick();
		assertEquals(2, (int) clicks.get(0));
		current.performLongClick();
		assertEquals(1, (int) menus.get(0));
	}
}
