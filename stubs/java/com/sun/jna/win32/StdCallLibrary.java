// stand-in for jna's StdCallLibrary without the stdcall convention, which jna's linux build
// rejects; first on the stand-in's class path. On 64-bit windows stdcall is the c convention.
package com.sun.jna.win32;

import com.sun.jna.Library;

public interface StdCallLibrary extends Library {
}
