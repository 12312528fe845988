package com.velnorel.tubaobao.utils.loader;

public interface DownloadSuccessListener {
	// data: the downloaded bytes; filePath: where they were saved
	void onSuccess(byte[] data, String filePath);
}
