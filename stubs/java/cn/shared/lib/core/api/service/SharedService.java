// Stand-in for a third-party sharing SDK's service interface (cn.shared.lib.core): not served.
// The app only keeps an instance (EventEditActivity.SHARED_SERVICE) and calls none of its members.
package cn.shared.lib.core.api.service;

public interface SharedService {
}
