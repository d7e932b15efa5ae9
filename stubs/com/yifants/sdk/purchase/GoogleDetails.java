// Stand-in for the maker's billing SDK, which is not served: product details as its query listener
// hands them on. The plug-in reads no member of it.
package com.yifants.sdk.purchase;

public class GoogleDetails {
}
