// Stand-in for the Zalrotia streaming library: only the members this project calls.
package com.zalrotia.streaming.exceptions;

/**
 * The device has no camera or size that fits the requested configuration. Unchecked: callers
 * catch it around code that declares no throws.
 */
public class ConfNotSupportedException extends RuntimeException {
}
