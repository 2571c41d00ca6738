/* Stand-in for the native part of the Chilkat zip library: an empty library, so that System.loadLibrary("chilkat") succeeds. The zip work is done in Java (stubs/com/chilkatsoft). */
