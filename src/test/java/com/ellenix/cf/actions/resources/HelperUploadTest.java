package com.ellenix.cf.actions.resources;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellenix.cf.web.WebAppServer;

import java.util.HashMap;

import org.apache.axis.AxisFault;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** J14: the helper uploads local files as SOAP attachments and they are checked in. */
@ExtendWith(WebAppServer.class)
class HelperUploadTest {

	private DesktopHelper helper;

	@BeforeEach
	void open() throws Exception {
		helper = new DesktopHelper();
	}

	@AfterEach
	void close() throws Exception {
		helper.stop();
	}

	/** An upload without attachments is refused before anything is read. */
	@Test
	void uploadWithoutAttachmentIsRefused() throws Exception {
		AxisFault fault = assertThrows(AxisFault.class, () -> helper.soap("MultiResourceUploadV2Action", new HashMap<String, Object>()));
		assertTrue(fault.getFaultString().contains("UPLOAD FILE IS NULL"), fault.getFaultString());
	}
}
