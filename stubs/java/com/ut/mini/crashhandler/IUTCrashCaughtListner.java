// Stand-in for the UT analytics SDK: marker for a crash listener (the stand-in catches no crashes).
package com.ut.mini.crashhandler;

public interface IUTCrashCaughtListner {
}
