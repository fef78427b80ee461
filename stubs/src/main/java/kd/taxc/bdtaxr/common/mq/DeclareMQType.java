// Replacement for the sibling tax module's declaration message types.
package kd.taxc.bdtaxr.common.mq;

public enum DeclareMQType {
    PAY
}
