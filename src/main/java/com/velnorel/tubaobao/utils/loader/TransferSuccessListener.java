package com.velnorel.tubaobao.utils.loader;

public interface TransferSuccessListener {
	// filePath: the local file sent; url: where the server keeps it
	void onSuccess(String filePath, String url);
}
