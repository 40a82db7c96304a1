// Stand-in for the legacy ad SDK's Ad (no registry serves that SDK): only what the app calls.
package com.google.ads;

public interface Ad {
}
