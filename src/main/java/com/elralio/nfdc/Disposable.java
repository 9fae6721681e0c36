package com.elralio.nfdc;

// 可释放资源的面板：被移除前调用 dispose()
public interface Disposable {
	void dispose();
}
