// Plain stand-in for the outside payload library, which no registry here serves.
package payload;

public interface Payload {
}
