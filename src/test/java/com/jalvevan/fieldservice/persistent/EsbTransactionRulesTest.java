/*
 * Runs two ESB flows, an activation under key "L-1" and an equipment change under "L-2", through
 * FSDAO. Each flow first saves the transaction as sent, with its serials passed alongside, then
 * saves answers parsed from JSON. After each save it reads the transaction back and checks its
 * new, change and completed flags and its serials. Each step depends on the state stored by the
 * earlier ones, so the saves must run in this order. An activation record must appear only once an
 * answer reports "Completed", and it must carry the serials from the first save.
 */
package com.jalvevan.fieldservice.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.jalvevan.fieldservice.api.EsbTransaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ESB transactions as ServiceInternetFTTHActivity stores them through FSDAO and reads them back. */
@RunWith(RobolectricTestRunner.class)
public class EsbTransactionRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void activationKeepsItsSerialThroughTheAnswers() {
        EsbTransaction sent = answer("{\"version\":\"addEquipmentV1\",\"serialNumber\":\"ALCLB00000017\"}");
        FSDAO.saveEsbTransaction(app, "L-1", sent, "ALCLB00000017");
        EsbTransaction stored = FSDAO.getEsbTransaction(app, "L-1");
        // A transaction just saved from what was sent reads as new, and neither as a change nor as
        // completed.
        assertTrue(stored.isNew());
        assertFalse(stored.isChange());
        assertFalse(stored.isCompleted());

        // This answer holds only a status, so the check below shows the stored serial survives a
        // save that carries none.
        FSDAO.saveEsbTransaction(app, "L-1", answer("{\"status\":\"InProgress\"}"));
        stored = FSDAO.getEsbTransaction(app, "L-1");
        assertFalse(stored.isNew());
        assertFalse(stored.isCompleted());
        assertEquals("ALCLB00000017", stored.getSerialNumber());
        // While the status is "InProgress" there is no activation record yet.
        assertNull(FSDAO.getEsbActivation(app, "L-1"));

        FSDAO.saveEsbTransaction(app, "L-1", answer("{\"status\":\"Completed\"}"));
        assertTrue(FSDAO.getEsbTransaction(app, "L-1").isCompleted());
        // For an activation, the single serial becomes the record's old serial.
        assertEquals("ALCLB00000017", FSDAO.getEsbActivation(app, "L-1").getOldSerial());
    }

    @Test
    public void changeKeepsTheOldAndTheNewSerial() {
        EsbTransaction sent = answer("{\"version\":\"updateEquipmentV1\",\"oldSerialNumber\":\"ALCLB00000017\",\"serialNumber\":\"ALCLB00000025\"}");
        FSDAO.saveEsbTransaction(app, "L-2", sent, "ALCLB00000017", "ALCLB00000025");
        EsbTransaction stored = FSDAO.getEsbTransaction(app, "L-2");
        assertTrue(stored.isChange());
        // The sent JSON's serialNumber is the new device ("…25"), but once stored, getSerialNumber
        // gives the old one ("…17") and getNewSerialNumber gives the new one.
        assertEquals("ALCLB00000017", stored.getSerialNumber());
        assertEquals("ALCLB00000025", stored.getNewSerialNumber());

        // The completing answer uses the sent naming again, with serialNumber holding the new
        // device, yet the stored new serial must stay "…25".
        FSDAO.saveEsbTransaction(app, "L-2", answer("{\"oldSerialNumber\":\"ALCLB00000017\",\"serialNumber\":\"ALCLB00000025\",\"status\":\"Completed\"}"));
        stored = FSDAO.getEsbTransaction(app, "L-2");
        assertTrue(stored.isChange() && stored.isCompleted());
        assertEquals("ALCLB00000025", stored.getNewSerialNumber());
        assertEquals("ALCLB00000017", FSDAO.getEsbActivation(app, "L-2").getOldSerial());
        // A completed change gives both serials to the activation record.
        assertEquals("ALCLB00000025", FSDAO.getEsbActivation(app, "L-2").getNewSerial());
    }

    /**
     * Gson sets only the fields whose keys appear in the JSON, so a status-only answer leaves the
     * other fields as the class's constructor sets them.
     */
    private static EsbTransaction answer(String json) {
        return new Gson().fromJson(json, EsbTransaction.class);
    }
}
