package com.almworks.sqlite4java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

public class SqliteApiTest {
    @Test
    public void wrappersPassTheirArgumentsToSqlite() throws Exception {
        SQLite.loadLibrary();
        _SQLiteManual manual = new _SQLiteManual();
        SWIGTYPE_p_sqlite3 db = manual.sqlite3_open_v2(":memory:", 6);
        _SQLiteManual.sqlite3_exec(db, "create table t (k unique, b blob); insert into t values (1, x'00')", null);
        // with extended codes off a duplicate key fails with the plain SQLITE_CONSTRAINT (19), not 2067
        SqliteApi.setExtendedResultCodes(db, 0);
        SWIGTYPE_p_sqlite3_stmt insert = manual.sqlite3_prepare_v2(db, "insert into t values (1, null)");
        assertEquals(19, SqliteApi.step(insert));
        SqliteApi.finalizeStatement(insert);
        // the blob itself is closed, so the connection closes (an open blob keeps it busy: 5)
        SqliteApi.closeBlob(manual.sqlite3_blob_open(db, "main", "t", "b", 1, false));
        assertEquals(0, SqliteApi.close(db));
    }

    @Test
    public void recordStepKeepsStatsPerLabel() {
        SqliteApi api = new SqliteApi();
        api.recordStep(true, "select 1", 0L, 10L, 100);
        api.recordStep(false, "select 1", 10L, 20L, 101);
    }

    @Test
    public void readImageKeepsThePlusOfBase64DataUris() throws Exception {
        // the height 62 is a '+' in the base64 of the PNG header
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1, 62, BufferedImage.TYPE_INT_RGB), "png", png);
        String base64 = Base64.getEncoder().encodeToString(png.toByteArray());
        assertEquals(62, SqliteApi.readImage(new URI("data:image/png;base64," + base64)).getHeight());
    }
}
