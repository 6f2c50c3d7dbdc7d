package com.orm.core;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitOfWorkTest {

  private static Table noteTable() {
    Table note = new Table("note");
    note.addColumn(new Column("id", ColumnType.INTEGER, PrimaryKeyMode.PRIMARY_AT_INC));
    note.addColumn(new Column("title", ColumnType.TEXT, PrimaryKeyMode.NOT_PRIMARY));
    Relation tag = new Relation("tag", ColumnType.TEXT);
    tag.setLocalKey("id");
    tag.setLinkTable("resolve");
    tag.setLinkLocalColumn("id_note");
    tag.setLinkTargetColumn("id_tag");
    tag.setTargetTable("tag");
    tag.setTargetKey("id");
    tag.setTargetColumn("title");
    note.addColumn(tag);
    return note;
  }

  @Test
  public void createsSchemaAndAnswersWhereAndOrder() {
    Database db = Database.getInstance();
    db.addTable(noteTable());
    Table tag = new Table("tag");
    tag.addColumn(new Column("id", ColumnType.INTEGER, PrimaryKeyMode.PRIMARY_AT_INC));
    tag.addColumn(new Column("title", ColumnType.TEXT, PrimaryKeyMode.NOT_PRIMARY));
    db.addTable(tag);
    Table resolve = new Table("resolve");
    resolve.addColumn(new Column("id_note", ColumnType.INTEGER, PrimaryKeyMode.PRIMARY));
    resolve.addColumn(new Column("id_tag", ColumnType.INTEGER, PrimaryKeyMode.PRIMARY));
    db.addTable(resolve);
    db.open(RuntimeEnvironment.getApplication(), "orm-test", 1);

    UnitOfWork uow = UnitOfWork.getInstance();
    String[][] notes = {{"b", "work"}, {"a'; DROP TABLE note; --", "work"}, {"c", "home"}};
    for (String[] n : notes) {
      Row row = new Row(Table.find("note"), uow);
      row.setValue("title", n[0]);
      row.getList("tag").add(n[1]);
    }
    uow.save();

    ArrayList<Row> rows = uow.query(new Query(Table.find("note"),
        WhereClause.create("tag = ?", "work"), new OrderClause[] {new OrderClause("title", false)}));
    assertEquals(2, rows.size());
    assertEquals("b", rows.get(0).getString("title"));
    assertEquals("a'; DROP TABLE note; --", rows.get(1).getString("title"));
    assertEquals(Arrays.asList((Object) "work"), rows.get(0).getList("tag"));

    rows = uow.query(new Query(Table.find("note"), WhereClause.create("tag.@count = ?", 1), null));
    assertEquals(3, rows.size());
  }
}
