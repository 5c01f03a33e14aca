/* Stand-in for libisar-client.so, the maker's prebuilt native streaming client, which is not to be
 * had here. PlayerActivity and NativeActivity load it by name; it streams nothing. */
