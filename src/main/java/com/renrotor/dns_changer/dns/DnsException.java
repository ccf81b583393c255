package com.renrotor.dns_changer.dns;

/** Thrown when a DNS change cannot be made; the message is meant for the user. */
public class DnsException extends RuntimeException {
    /**
     * Unchecked, so DnsBackend methods throw it without declaring it.
     */
    public DnsException(String message) {
        super(message);
    }
}
