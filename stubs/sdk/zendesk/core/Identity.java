// Stand-in for the Zendesk Support SDK (core): who is using the help centre.
package zendesk.core;

public interface Identity {
}
