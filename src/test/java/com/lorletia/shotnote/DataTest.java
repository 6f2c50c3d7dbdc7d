/*
 * Tests the ORM through the app's note schema: note() creates note rows with tags in the shared
 * UnitOfWork, which stores them on the next save(). One test checks where clauses, ordering and
 * tag counts, and that a title full of SQL quote characters comes back unchanged. The other makes
 * a second thread create a note while save() is running and checks that the note is saved by the
 * following save().
 */
package com.lorletia.shotnote;

import static org.junit.Assert.assertEquals;

import com.orm.core.OrderClause;
import com.orm.core.Query;
import com.orm.core.Row;
import com.orm.core.Table;
import com.orm.core.UnitOfWork;
import com.orm.core.WhereClause;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

	static Row note(String title, String takeDate, String... tags) {
		// The row belongs to the shared UnitOfWork and is stored by its next save; date and number
		// are empty strings, and tags go into the row's "tag" list.
		Row row = new Row(Table.find("note"), UnitOfWork.getInstance());
		row.setValue("title", title);
		row.setValue("take_date", takeDate);
		row.setValue("date", "");
		row.setValue("number", "");
		row.getList("tag").addAll(Arrays.asList(tags));
		return row;
	}

	@Test
	public void schemaAnswersWhereClauseAndOrder() {
		Device.ready();
		SNDataManager.initialize(RuntimeEnvironment.getApplication());
		UnitOfWork uow = UnitOfWork.getInstance();
		note("b", "2026/01/02 10:00:00", "work");
		// The title is bound as a plain value, so it must come back exactly as written.
		note("a'; DROP TABLE note; --", "2026/01/01 10:00:00", "work", "home");
		note("c", "2026/01/03 10:00:00");
		uow.save();

		ArrayList<Row> rows = uow.query(new Query(Table.find("note"),
				WhereClause.create("tag = ?", "work"), new OrderClause[] {new OrderClause("title", false)}));
		assertEquals(2, rows.size());
		assertEquals("b", rows.get(0).getString("title"));
		assertEquals("a'; DROP TABLE note; --", rows.get(1).getString("title"));
		assertEquals(Arrays.asList((Object) "work", "home"), rows.get(1).getList("tag"));

		// "tag.@count = ?" with 0 picks the notes with no tags, here only "c".
		rows = uow.query(new Query(Table.find("note"), WhereClause.create("tag.@count = ?", 0), null));
		assertEquals(1, rows.size());
		assertEquals("c", rows.get(0).getString("title"));
		// Tags come back ascending, "home" before "work", and "work" links to two notes.
		rows = uow.query(new Query(Table.find("tag"), null, new OrderClause[] {new OrderClause("title", true)}));
		assertEquals("home", rows.get(0).getString("title"));
		assertEquals(2, rows.get(1).getList("note").size());
	}

	@Test
	public void noteMadeOnAnotherThreadWhileSavingIsSavedNextTime() throws Exception {
		Device.ready();
		SNDataManager.initialize(RuntimeEnvironment.getApplication());
		final Thread[] other = {null};
		// The title's toString() runs when save reads the value, which lets the test act in the
		// middle of the save.
		note("first", "2026/01/01 10:00:00").setValue("title", new Object() {
			@Override
			public String toString() {
				// read while the save writes this note: another thread makes a note meanwhile
				if (other[0] == null) {
					other[0] = new Thread(() -> note("second", "2026/01/02 10:00:00"));
					other[0].start();
					while (other[0].isAlive() && other[0].getState() != Thread.State.BLOCKED) Thread.yield();
				}
				return "first";
			}
		});
		UnitOfWork.getInstance().save();
		// join ensures the second note exists before the second save, which must store it.
		other[0].join();
		UnitOfWork.getInstance().save();
		ArrayList<Row> rows = UnitOfWork.getInstance().query(new Query(Table.find("note"), null,
				new OrderClause[] {new OrderClause("title", true)}));
		assertEquals(2, rows.size());
		assertEquals("second", rows.get(1).getString("title"));
	}
}
