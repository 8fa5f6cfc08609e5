package com.sybase.esp.wsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.wsp.socket.message.MetadataMessage;
import com.sybase.esp.wsp.socket.message.formatter.DateConverter;

/**
 * Conversions of the WSP that need no server: the generated record class of WSPDeploy and the UTC
 * strings of the WebSocket messages.
 */
public class WSPConversionTest
{
  /** A double column whose name holds "int" keeps its name in the generated record class. */
  @Test
  public void generatedFieldKeepsColumnName() throws Exception
  {
    Schema schema = new Schema(Arrays.asList("points"), Arrays.asList(0), Arrays.asList(Schema.DataType.DOUBLE), Arrays.asList(false));
    String members = new WSPDeploy().schemaToJava(schema);
    assertTrue(members, members.contains("public double points;") && members.contains("public void setpoints(double _points)"));
  }

  /** The WebSocket strings end in Z: they are read and written in UTC whatever the JVM's zone. */
  @Test
  public void webSocketTimesAreUtc() throws Exception
  {
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
    try
    {
      DateConverter converter = DateConverter.getInstance();
      assertEquals(0, converter.convertDateTimeStringToDate("1970-01-01T00:00:00.000Z").getTime());
      assertEquals("1970-01-01T00:00:00.000Z", converter.convertDateToDateTimeString(new Date(0)));
      assertEquals("1970-01-01T00:00:00Z", converter.convertDateToDateString(new Date(0)));
      // a big datetime goes out the way it came in
      String time = "2020-01-02T03:04:05.123456Z";
      assertEquals(time, converter.convertTimestampToDateTimeString(converter.convertDateTimeStringToTimestamp(time)));
      assertEquals("1970-01-01T00:00:00.0Z", converter.convertTimestampToDateTimeString(new Timestamp(0)));
    }
    finally
    {
      TimeZone.setDefault(zone);
    }
  }

  /** A stream's metadata carries the topic of its events, not the REST path it was asked by. */
  @Test
  public void metadataTopicIsTheEventTopic() throws Exception
  {
    Schema schema = new Schema(Arrays.asList("id"), Arrays.asList(0), Arrays.asList(Schema.DataType.INTEGER), Arrays.asList(true));
    String json = new MetadataMessage("/ESPWS/restservice/workspaces/w1/projects/p1/streams/s1", schema).toString();
    assertTrue(json, json.contains("\"topic\": \"/w1/p1/s1\""));
  }
}
