package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.MacroService;
import com.sybase.esp.cluster.i18n.Message;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Holds named macros and expands ${name} references in strings. Lookups are exact and
 * case-sensitive, and the TreeMap keeps names in sorted order.
 */
public class MacroManager implements MacroService
{
  // ======================================================================
  // Data
  // ======================================================================

  /** log4j logger */
  private static Logger LOGGER = Logger.getLogger(MacroManager.class);

  /** Is this macro service ready to perform macro expansion? */
  private boolean m_commited = false;

  /** Map of all macros */
  protected Map<String, Macro> m_macros = new TreeMap<String, Macro>();

  // ======================================================================
  // Methods
  // ======================================================================

  protected synchronized void commit()
  {
    // Runs once. Macros added after commit are still expanded at add time, but no full pass is run
    // for them.
    if (!m_commited) {
      expandAll();
      m_commited = true;
    }
  }

  protected synchronized boolean add(Macro macro)
  {
    // A duplicate name is logged as fatal and rejected, and the first definition is kept.
    if (m_macros.containsKey(macro.m_name)) {
      Message._700048.fatal(LOGGER, macro.m_name);
      return false;
    } else {
      // A macro's value is expanded only against macros already added, so a reference to a later
      // macro stays literal until commit() runs expandAll().
      macro.m_value = expandInternal(macro.m_raw);
      m_macros.put(macro.m_name, macro);
      return true;
    }
  }

  /**
   * Re-expands every macro until a whole pass changes nothing. A self-referencing cycle such as
   * a=${b}, b=${a} never settles, so a value that would lead back to its own macro is left as it
   * is, and no more passes are run than there are macros, plus one.
   */
  private void expandAll()
  {
    boolean loop;
    int passes = 0;

    do {

      loop = false;

      for (Map.Entry<String, Macro> entry : m_macros.entrySet()) {
        Macro macro = entry.getValue();
        String previous = macro.m_value;
        String current = expandInternal(previous);
        if (previous == null || previous.equals(current)) {
          // OK no change
          macro.m_fullExpansion = true;
        } else if (current.contains("${" + entry.getKey() + "}")) {
          // a cycle leads back to this macro, so its value is left as it is
        } else {
          loop = true;
          macro.m_value = current;
        }
      }

    } while (loop && ++passes <= m_macros.size());
  }

  private int findBegin(String str, int from)
  {
    return str.indexOf("${", from);
  }

  private int findEnd(String str, int from)
  {
    return str.indexOf("}", from);
  }

  private String expandInternal(String str)
  {
    if (str == null)
      return null;

    int pos = 0;

    // The pos < length check stops the scan once an insertion or skip has moved pos past the end
    // of the string.
    while ((pos < str.length()) && ((pos = findBegin(str, pos)) != -1)) {

      int begin = pos;

      // An unclosed "${" ends scanning, and the rest of the string is returned as is.
      if ((pos = findEnd(str, begin + 2)) == -1) {
        break;
      }

      String name = str.substring(begin + 2, pos);
      Macro macro = m_macros.get(name);

      // An unknown name, or a macro with no value (its variable or property is not set), is left
      // in place and scanning resumes after its closing brace.
      if (macro == null || macro.m_value == null) {
        pos = pos + 1;
      } else {
        // Measuring from the end keeps the resume point right after the inserted value, whatever
        // its length. For "${a}x" with a="vv", tail is 1, the result is "vvx" and pos becomes 2,
        // so the inserted text is not scanned again in this pass.
        int tail = str.length() - (pos + 1);
        str = (str.substring(0, begin) + macro.m_value + str.substring(pos + 1,
                                                                       str.length()));
        // continue scanning right after the inserted value
        pos = str.length() - tail;
      }
    }

    return str;
  }

  @Override
  public String expand(String str)
  {
    // Before commit(), null signals that expansion is not yet available.
    if (!m_commited) {
      return null;
    }

    return expandInternal(str);
  }

  // ======================================================================
  // Testing Methods
  // ======================================================================

  public static void main(String[] args)
  {
    MacroManager mm = new MacroManager();

    mm.add(new Macro("macro1", "value1"));
    mm.add(new Macro("macro2", "${macro1}"));
    mm.add(new Macro("macro3x", "${macro1} ${macro4}"));
    mm.add(new Macro("macro3", "${macro4}"));
    mm.add(new Macro("macro4", "value4"));
    mm.add(new Macro("macro5", "${macro6}"));
    mm.add(new Macro("macro6", "${macro7}"));
    mm.add(new Macro("macro7", "${macro8}"));
    mm.add(new Macro("macro8", "${macro9}"));
    mm.add(new Macro("macro9", "value9"));

    mm.commit();

    System.out.println("macro1=[" + mm.expand("${macro1}") + "]");
    System.out.println("macro2=[" + mm.expand("${macro2}") + "]");
    System.out.println("macro3x=[" + mm.expand("${macro3x}") + "]");
    System.out.println("macro3=[" + mm.expand("${macro3}") + "]");
    System.out.println("macro4=[" + mm.expand("${macro4}") + "]");
  }
}
