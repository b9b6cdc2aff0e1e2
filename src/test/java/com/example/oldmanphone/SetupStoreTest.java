package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.core.AppHelper;
import app.core.DatabaseHelper;

public class SetupStoreTest extends AppTestBase {

    @Test
    public void savedValueSurvivesReopeningAndUnsavedReadsEmpty() {
        AppHelper.saveSetupValue("28", 24);
        AppHelper.saveSetupValue("1", 24);
        DatabaseHelper.database.close();
        DatabaseHelper.database = null;

        assertEquals("1", AppHelper.getSetupValue(24));
        assertEquals("", AppHelper.getSetupValue(46));
    }
}
