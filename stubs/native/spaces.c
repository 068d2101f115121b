/* Stand-in for the app's native library "spaces": SpacesApp loads it in its static initializer.
   Its only native method (getSandKey) is never called, so the library is empty. */
