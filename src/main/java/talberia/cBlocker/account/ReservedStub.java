package talberia.cBlocker.account;

public class ReservedStub {
}
