/*
 * Helper methods the node tests call to load, start and stop Node instances, plus printers for
 * nested status data. Each node helper catches exceptions, prints the stack trace to standard
 * output and reports failure through its return value (null or false), leaving it to the test to
 * decide how to fail. The print methods recurse through maps and object arrays, indenting each
 * nested level by four more spaces than its parent.
 */
package com.sybase.esp.cluster.test.junit;

import com.sybase.esp.cluster.FactoryNode;
import com.sybase.esp.cluster.Node;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

public abstract class TestUtils
{
    /**
     * Label strings; VALUE also names the value field in the fallback line printed by print.
     */
    public static final String ELEMENTS = "elements";
    public static final String ELEMENT = "element";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String VALUE = "value";
    public static final String STRUCT = "struct";
    public static final String LIST = "list";
    public static final String STRING = "string";
    public static final String BOOLEAN = "boolean";
    public static final String INT = "int";
    public static final String LONG = "long";
    public static final String FILE = "file";

    public static String getMethodName()
    {
        // index 2 is the caller of this method
        return Thread.currentThread().getStackTrace()[2].getMethodName();
    }

    /**
     * Resolves the resource through the class loader of TestNodeConfiguration and builds a Node
     * from its path; returns null if the resource is missing or FactoryNode.factory throws.
     */
    public static Node createNode(String resource)
    {
        Node result = null;
        URL url = TestNodeConfiguration.class.getClassLoader().getResource(resource);
        if (url != null)
        {
            File file = new File(url.getPath());
            try
            {
                result = FactoryNode.factory(new File(url.getPath()));
            }
            catch (Exception e)
            {
                e.printStackTrace(System.out);
            }
        }
        else
        {
            System.out.println("url is null for resoure=" + resource);
        }
        return result;
    }

    /**
     * A null node yields false, so a node that was never created never counts as started.
     */
    public static boolean startNode(Node node)
    {
        if (node == null)
        {
            return false;
        }
        try
        {
            node.start();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
            return false;
        }
    }

    /**
     * A null node yields true, so cleaning up a node that was never created counts as success.
     */
    public static boolean stopNode(Node node)
    {
        if (node == null)
        {
            return true;
        }
        try
        {
            node.stop();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
            return false;
        }
    }

    /**
     * Prints rpc-status, and only when it equals "failure" the failure text, the failure code and
     * rpc-exception if that key is present; a map without rpc-status prints nothing.
     */
    public static void printStatus(Map<String, Object> status)
    {
        String rpcStatus = (String) status.get("rpc-status");

        if (rpcStatus != null)
        {
            System.out.println("rpc-status=" + rpcStatus);
            if (rpcStatus.equals("success"))
            {
                // nothing more to report on success
            }
            else if (rpcStatus.equals("failure"))
            {
                System.out.println("rpc-failure=" + status.get("rpc-failure"));
                System.out.println("rpc-failure-code=" + status.get("rpc-failure-code"));
                if (status.containsKey("rpc-exception"))
                {
                    System.out.println("rpc-exception=" + status.get("rpc-exception"));
                }
            }
        }
    }

    /**
     * Copies into a TreeMap so entries print in ascending key order; the caller's line ends with
     * ", " and print completes it, so {b=1, a="x"} prints "struct entry: name=a, type=string,
     * value=x" and then the line for b.
     */
    public static void printStruct(String prefix, Map<String, Object> struct)
    {
        TreeMap<String, Object> map = new TreeMap<String, Object>(struct);
        System.out.println("type=struct");
        for (Map.Entry<String, Object> entry : map.entrySet())
        {
            System.out.print(prefix + "struct entry: name=" + (String) entry.getKey() + ", ");
            print(prefix + "    ", entry.getValue());
        }
    }

    public static void printList(String prefix, Object[] list)
    {
        System.out.println("type=list");
        for (int i = 0; i < list.length; i++)
        {
            System.out.print(prefix + "list entry: index=" + i + ", ");
            print(prefix + "    ", list[i]);
        }
    }

    public static void print(Object obj)
    {
        print("", obj);
    }

    /**
     * Anything other than String, Integer, Boolean, Map or Object[] reaches the last branch, so a
     * Long 5 prints "type=java.lang.Long, value=5".
     */
    public static void print(String prefix, Object obj)
    {
        if (obj instanceof String)
        {
            System.out.println("type=string, value=" + obj.toString());
        }
        else if (obj instanceof Integer)
        {
            System.out.println("type=int, value=" + obj.toString());
        }
        else if (obj instanceof Boolean)
        {
            System.out.println("type=boolean, value=" + obj.toString());
        }
        else if (obj instanceof Map)
        {
            // Map keys must be Strings, since printStruct casts each key when printing it.
            printStruct(prefix, (Map<String, Object>) obj);
        }
        else if (obj instanceof Object[])
        {
            printList(prefix, (Object[]) obj);
        }
        else
        {
            System.out.println("type=" + obj.getClass().getName() + ", " + VALUE + "=" + obj.toString());
        }
    }

}
