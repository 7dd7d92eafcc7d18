package com.jalberix.mobile.office.util;

import com.jalberix.mobile.office.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AttachmentUtilsTest extends AppTestCase {

    @Test
    public void nightModeAutoFollowsTheConfigurationWhileDayAndNightAreFixed() {
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(AttachmentUtils.isNightMode(app().getResources(), 0));
        assertFalse(AttachmentUtils.isNightMode(app().getResources(), 1));
        RuntimeEnvironment.setQualifiers("+notnight");
        assertFalse(AttachmentUtils.isNightMode(app().getResources(), 0));
        assertTrue(AttachmentUtils.isNightMode(app().getResources(), 2));
    }

    @Test
    public void prefixPatternsStripOnlyTheirOwnPrefix() {
        String sent = AttachmentUtils.getOnRoadPrefix(1700000000L, app()) + "msg: keep this";
        assertEquals("msg: keep this", sent.replaceFirst(AttachmentUtils.getOnRoadPrefixPattern(app()), ""));
        assertEquals("Driver 10:00: keep", "MSG: Driver 10:00: keep".replaceFirst(AttachmentUtils.getOnBoardPrefixPattern(), ""));
        assertEquals("", AttachmentUtils.getFileExtension("archive.d/README"));
        assertEquals("pdf", AttachmentUtils.getFileExtension("Waybill.PDF"));
    }
}
