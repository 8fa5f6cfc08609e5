/*
 * Publishes generated rows to the project's "allTypes" stream, driven by publisher callbacks. The
 * constructor caches the stream, its effective schema and its column types. CONNECTED obtains a
 * message writer and a relative row writer for that stream. Each READY then writes one transaction
 * of 100 INSERT rows, fills each column according to its type from running counters, and publishes
 * it. Once the row budget falls below zero, the publisher is disconnected.
 */
package com.sybase.cepuser;

import com.sybase.esp.sdk.Callback;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.MessageWriter;
import com.sybase.esp.sdk.data.PublisherEvent;
import com.sybase.esp.sdk.data.RelativeRowWriter;
import com.sybase.esp.sdk.data.Schema;

import java.io.IOException;

public class PublisherHandler implements Callback<PublisherEvent>{
    /**
     * Remaining row budget, reduced by 100 per READY. It reaches 0 after 100 batches, which is not
     * below zero, so disconnect happens on the 101st batch, after 10,100 rows.
     */
    int totalrows = 10_000;
    Project mp;
    Stream mstr;
    Schema mschema;
    Schema.DataType[] mtypes;
    MessageWriter mwriter ;
    RelativeRowWriter mrowwriter;

    /**
     * Counters span all rows and batches. With two INTEGER columns, the first row gets 0 and 1,
     * the second gets 2 and 3, and so on.
     */
    int    int_value = 0;
    double double_value = 0;
    long   long_value   = 0;

    public PublisherHandler(Project p) throws IOException {
        mp = p;
        mstr = p.getStream("allTypes");
        mschema = mstr.getEffectiveSchema();
        mtypes  = mschema.getColumnTypes();
    }

    @Override
    public String getName() {
        return "PublishHandler-1";
    }

    @Override
    public void processEvent(PublisherEvent event) {
        System.out.println("PublishHandler-1:" + event);
        switch ( event.getType()) {
            case CONNECTED:
                try {
                    // READY relies on both writers being set here, so a CONNECTED event must
                    // arrive before any READY.
                    mwriter =  event.getPublisher().getMessageWriter(mstr);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mrowwriter =  mwriter.getRelativeRowWriter();
                break;
            case READY:
                int i = 0;
                mwriter.startTransaction(0);
                for ( i=0; i<100; i++ ) {
                    mrowwriter.startRow();
                    mrowwriter.setOperation(Stream.Operation.INSERT);
                    // Values are set positionally, so every column must be visited in schema
                    // order; types not listed are published as null.
                    for ( int column=0; column<mschema.getColumnCount(); column++  ) {
                        switch ( mtypes[column] )
                        {
                            case INTEGER:
                                mrowwriter.setInteger(int_value++);
                                break;
                            case DOUBLE:
                                mrowwriter.setDouble(double_value);
                                double_value+=1;
                                break;
                            case LONG:
                                mrowwriter.setLong(long_value++);
                                break;
                            // dates and timestamps are published as null
                            case DATE:
                            case TIMESTAMP:
                                mrowwriter.setNull();
                                break;
                            case STRING:
                                mrowwriter.setString("Hello");
                                break;
                            default:
                                mrowwriter.setNull();
                                break;
                        }
                    }
                    // Rows 0 to 98 end with endRow; the 100th row (i == 99) ends with endBlock
                    // instead, closing the block that is published below.
                    if ( i < 99 )
                      mrowwriter.endRow();
                    else
                      mwriter.endBlock();
                }
                try {
                    event.getPublisher().publish(mwriter);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                totalrows -= 100;
                if ( totalrows < 0 ) {
                    try {
                        // A disconnect failure is only printed, so later READY events would still
                        // run this branch.
                        event.getPublisher().disconnect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }
}
