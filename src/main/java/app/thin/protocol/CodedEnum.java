package app.thin.protocol;

/**
 * An enum whose constants travel as numeric codes.
 */
public interface CodedEnum {
    int getCode();
}
