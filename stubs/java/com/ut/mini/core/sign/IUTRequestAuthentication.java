// Stand-in for the UT analytics SDK: marker for the request signer handed to the SDK.
package com.ut.mini.core.sign;

public interface IUTRequestAuthentication {
}
