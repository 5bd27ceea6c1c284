/*
 * Write entry point: push one value for a field of a named item.
 */
package pt.dserver.api;

public interface IDServerSession
{
    void sendData(String field, String name, String value);
}
