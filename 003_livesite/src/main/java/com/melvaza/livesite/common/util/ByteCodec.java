/*
 * Converts text to a hex string of its UTF-8 bytes and back, using the SOAP library's Hex helper;
 * main encodes a sample sentence, decodes it again and prints it to check the round trip.
 */
package com.melvaza.livesite.common.util;

import java.io.UnsupportedEncodingException;

import org.apache.soap.encoding.Hex;

public final class ByteCodec {
private ByteCodec() {}
public static String encode(String data) {
	try {
		// A null argument makes getBytes throw a NullPointerException, which this catch does not
		// handle.
		byte[] d=data.getBytes("UTF-8");
		data=Hex.encode( d);
		return data;
	} catch (UnsupportedEncodingException e) {
		// Should never happen
		throw new RuntimeException(e);
	}
}

public static String decode(String data) {
	try {
		return new String(Hex.decode(data),"UTF-8");
	} catch (UnsupportedEncodingException e) {
		// Should never happen
		throw new RuntimeException(e);
	}
}

public static void main(String[] args) {
	try {
		String s=encode("The quick brown fox jumps over the lazy dog");
		s=decode(s);
		System.out.println(s);
	} catch (Exception e) {
		e.printStackTrace();
	}
}

}
