// Stand-in for a third-party sharing SDK's factory (cn.shared.lib.core): not served. create() is
// the one member the app calls.
package cn.shared.lib.core.impl;

import cn.shared.lib.core.api.service.SharedService;

public class ServiceFactory {

	public static SharedService create() {
		return new SharedService() {
		};
	}
}
