/*
 * Name/value pair attached to an event; BIAgent skips a pair with an empty or null name or value.
 */
package net.norvovex.bi;

public class BIEventParam {

    public String paramName;
    public String paramValue;

    public BIEventParam(String name, String value)
    {
        this.paramName = name;
        this.paramValue = value;
    }
}
