/*
 * Collects named register banks and a map of special registers, then writes them as one SDFF
 * register record. printSdff first sums the bank lengths so the count and the fixed 8-byte
 * register size can precede the entries. Each entry is then written as an 8-byte padded name
 * followed by its long value. Only banks added by setBank and the map last set by setSpecial
 * before printSdff are written.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.Sdff;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
class
AIXRegister {
    class
    RegisterBank {
      String name;
      long[] values;

      RegisterBank(String theBank, long[] theValues) {
        name = theBank;
        values = theValues;
      }
    }

    List bank;
    Map specials;
    int size;

    AIXRegister() {
      bank = new ArrayList();
      specials = new HashMap();
    }


    void
    setBank(String theBank, long[] theValues) {
      RegisterBank rb = new RegisterBank(theBank, theValues);
      bank.add(rb);
    }

    void
    setSpecial(Map map) {
      // Replaces the whole map rather than merging it. Keys must be Strings and values Longs, or
      // the casts in printSdff fail.
      specials = map;
    }


    void
    printSdff(Sdff dff)
      throws IOException
    {
      long start = dff.getFilePointer();
      // Now write out registers
      StringBuffer buffer = new StringBuffer("        ");

      // A leading zero long and the 8-byte "REGISTER" tag precede the count.
      dff.writeLong(0);

      dff.writeBytes("REGISTER");
      long totalRegs = 0;
      long sizeOfReg = 8;

      Iterator biter = bank.iterator();
      while (biter.hasNext()) {
        RegisterBank relement = (RegisterBank) biter.next();
        long[] bregs = relement.values;
        totalRegs += bregs.length;
      }

      // For example, two banks of 32 values plus 3 specials give a count of 67.
      long count = totalRegs + specials.size();
      DvUtils.trace(new StringBuffer().append(count).append(" registers of size ").append(sizeOfReg).toString(),
                    2,
                    false);

      dff.writeLong(count);
      dff.writeLong(sizeOfReg);

      String rname = null;
      long[] reg = null;
      biter = bank.iterator();
      while (biter.hasNext()) {
        RegisterBank relement = (RegisterBank) biter.next();
        rname = relement.name.trim();
        reg = relement.values;

        for (int i = 0; i < reg.length; i++) {
          StringBuffer padded = new StringBuffer(rname);
          padded.append(i).append(buffer);
          // Appending the eight spaces and truncating fixes every name at 8 bytes. Bank "r" with
          // index 5 becomes "r5" plus six spaces, and longer names are cut off.
          padded.setLength(8); // We need this to be 8 bytes
          dff.writeBytes(padded.toString());
          dff.writeLong(reg[i]);
        }
      }

      Long value = null;
      Iterator iter = specials.keySet().iterator();
      while (iter.hasNext()) {
        String register = (String) iter.next();
        StringBuffer padded = new StringBuffer(register);
        padded.append(buffer);
        padded.setLength(8); // We need this to be 8 bytes
        value = (Long) specials.get(register);
        dff.writeBytes(padded.toString());
        dff.writeLong(value.longValue());
      }
      dff.writeLong(-1);

      dff.printLength(start);
    }
}
