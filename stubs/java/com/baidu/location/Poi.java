// Stand-in for the Baidu location SDK point of interest (com.baidu.location): not served. The
// stand-in BDLocation lists none.
package com.baidu.location;

public class Poi {

	private String name;

	public String getName() {
		return name;
	}
}
