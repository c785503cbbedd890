/*
 * Checks that CommonCoder turns ServerRequest and ServerResponse frames into bytes and back
 * without loss in every EncodeSet, rejects corrupted length fields, and drops map entries whose
 * key or value is null. Each test feeds an encoded frame straight into the matching decode method
 * and compares fields.
 */
package com.cyvolio.frame.netty.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CommonCoderTest {

	private CommonCoder coder = new CommonCoder();

	@Test
	public void framesRoundTripInEveryCharset() {
		for (EncodeSet set : EncodeSet.values()) {
			// ISO8859_1 cannot hold Chinese, so that charset gets an accented Latin word, while
			// the others get multibyte Chinese text.
			String text = set == EncodeSet.ISO8859_1 ? "caf\u00e9" : "中文";
			ServerRequest request = new ServerRequest();
			request.setEncode((byte) set.getEncode());
			request.setSessionid(7);
			request.setCommand(3);
			request.setParam("key", text);
			request.setParam("empty", "");
			ServerRequest decodedRequest = coder.decodeRequest(coder.encodeRequest(request));
			assertEquals(set.getEncode(), decodedRequest.getEncode());
			assertEquals(7, decodedRequest.getSessionid());
			assertEquals(3, decodedRequest.getCommand());
			assertEquals(request.getParams(), decodedRequest.getParams());

			ServerResponse response = new ServerResponse();
			response.setEncode((byte) set.getEncode());
			response.setResult(5);
			// The non-ASCII text is the key here, so keys also pass through the charset.
			response.setValue(text, "value");
			ServerResponse decodedResponse = coder.decodeResponse(coder.encodeResponse(response));
			assertEquals(5, decodedResponse.getResult());
			assertEquals(response.getValues(), decodedResponse.getValues());
		}
	}

	@Test
	public void badLengthsAreRejected() {
		ServerRequest request = new ServerRequest();
		request.setParam("a", "b");
		byte[] frame = coder.encodeRequest(request);
		// Tries a negative body length and one byte more than the body holds; both must make
		// decoding run out of buffer.
		for (int length : new int[] { -1, frame.length - CommonCoder.HEAD_LENGTH + 1 }) {
			// The body length is the int in the header's last four bytes, overwritten in place.
			ByteBuffer.wrap(frame).putInt(CommonCoder.HEAD_LENGTH - 4, length);
			try {
				coder.decodeRequest(frame);
				fail("request body length " + length);
			} catch (BufferUnderflowException expected) {
			}
			try {
				coder.decodeResponse(frame);
				fail("response body length " + length);
			} catch (BufferUnderflowException expected) {
			}
		}
		// Nine bytes: key length 100, one key byte, then a zero int, so the declared key runs past
		// the body's end.
		byte[] entry = ByteBuffer.allocate(9).putInt(100).put((byte) 'a').putInt(0).array();
		try {
			new ProtocolSupport().decode("UTF-8", entry);
			fail("key length past the body");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void entriesWithANullKeyOrValueAreSkipped() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("a", null);
		params.put(null, "b");
		params.put("c", "d");
		ServerRequest request = new ServerRequest();
		request.setParams(params);
		ServerResponse response = new ServerResponse();
		response.setValues(params);
		assertEquals(Collections.singletonMap("c", "d"), coder.decodeRequest(coder.encodeRequest(request)).getParams());
		assertEquals(Collections.singletonMap("c", "d"), coder.decodeResponse(coder.encodeResponse(response)).getValues());
	}

}
