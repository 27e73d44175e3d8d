package message.common;

/**
 * This package-private class takes precedence over java.lang.UnsupportedOperationException for
 * unqualified uses inside this package.
 */
class UnsupportedOperationException extends RuntimeException {}
