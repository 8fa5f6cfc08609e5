/*
 * Carries one event payload: a time string, an opcode and a list of row maps keyed by column name,
 * serialised to pretty-printed JSON with nulls kept.
 */
package com.sybase.esp.wsp.socket.message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ESPEvent extends Event {

    private static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().serializeNulls().setPrettyPrinting().create();
    
    @Expose
    @SerializedName("time")
    private String time;
    
    @Expose
    @SerializedName("opCode")
    private String opcode;
    
    @Expose
    @SerializedName("value")
    private List<Map<String, Object>> value;

    public ESPEvent()
    {
        // Starts empty so that rows can be appended through getValue without a setter call.
        this.value = new ArrayList<Map<String, Object>>();
    }

    @Override
    public String toString()
    {
        String json = gson.toJson(this, getClass());
        return json;
    }
    
    public String getTime() {
      return time;
    }
    
    public void setTime(String time) {
      this.time = time;
    }

    public String getOpcode() {
        return opcode;
    }

    /**
     * Writes the field that JSON names "opCode".
     */
    public void setOpCode(String opcode) {
        this.opcode = opcode;
    }

    public List<Map<String, Object>> getValue() {
        return value;
    }

    public void setValue(List<Map<String, Object>> value) {
        this.value = value;
    }

    public static void main(String[] args)
    {
      ESPEvent event = new ESPEvent();
         
      event.setTime("time");
      event.setOpCode("upsert");
      // A LinkedHashMap keeps the insertion order, so the printed columns appear as c1, c2, c3.
      Map<String, Object> values = new LinkedHashMap<String, Object>();
      values.put("c1", 666);
      values.put("c2", true);
      values.put("c3", "moonshine");
      event.getValue().add(values);
      String eventJson = gson.toJson(event, event.getClass());
      System.out.println(eventJson);
    }
}
