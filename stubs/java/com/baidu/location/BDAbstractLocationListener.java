// Stand-in for the Baidu location SDK listener base class (com.baidu.location): not served. The
// stand-in client takes it wherever it takes a BDLocationListener.
package com.baidu.location;

public abstract class BDAbstractLocationListener implements BDLocationListener {
}
