/*
 * Command-line check of SON. Each argument is parsed and printed with SON.format, and a parse
 * failure is reported for that argument without stopping the loop. With no arguments, a sample
 * array and object are built and printed, along with two values read by path.
 */
package com.ibm.bluez.mZc;

class Test {
    public static void main(String[] args)  {
        for (int i = 0; i < args.length; i++) {
            try {
                System.out.println("Arg#"+i+":");
                Object o = SON.parse( args[i] );
                System.out.println(SON.format(o, 4));
            } catch (RuntimeException rex) {
                System.out.println("Arg#"+i+": Parse error: "+rex);
            }
        }
        if( args.length == 0 ) {
            Object o = SON.newArray( 4 );
            // The setters return the object to keep using, so the result is reassigned each time.
            for( int i = 0, l = SON.getArrayLength(o); i < l; i ++ )
                o = SON.setArraySlot( o, i, i + "-" + i );
            Object o1 = SON.newObject( 4 );
            o1 = SON.setAttribute(o1, "int", new Integer(12));
            o1 = SON.setAttribute(o1, "long", new Long(1234L));
            o1 = SON.setAttribute(o1, "data", "abcdefgh");
            o1 = SON.setAttribute(o1, "array", o);
            System.out.println(SON.format(o1,4));
            System.out.println(SON.getValue(o1, "array[1]"));
            System.out.println(SON.getValue(o1, "data"));
        }
    }
}
