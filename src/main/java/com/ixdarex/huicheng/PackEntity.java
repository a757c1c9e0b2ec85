/*
 * Bundles a packet's bytes and length with the Handler meant to receive its response.
 */
package com.ixdarex.huicheng;

import android.os.Handler;

class PackEntity {
	public PackEntity(byte[] data,int len,Handler h)
	{
		this.data = data;
		this.len = len;
		this.hanForResponse = h;
	}
	
	byte[] data;
	int len;
	Handler hanForResponse;
	
}
