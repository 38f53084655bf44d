/*
 * Scratch program that prints a millisecond count in minutes, exact, rounded up and rounded down.
 * It then shows that XTest changes the caller's AData before cloning it, so later edits to the
 * clone stay out of main's object. implode joins strings.
 */
package ro.ixnenia.wuxing.test;

import java.util.Locale;

public class VTest{
	
	public static class AData implements Cloneable{
		public double x;
		public double y;
		public double z;	
		
		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}
	
	public static class XTest{
		private Double x1 = .1;
		private Double x2 = .1;
		
		private AData o;
		
		/**
		 * Traced from main: w starts at 5, 6, 7, this constructor changes w itself to 6, 5, 8, and
		 * then o gets a copy of those values.
		 */
		public XTest(AData x){
			
			System.out.println("Before: " + x.x  +", " + x.y + ", " +x.z);
			x.x +=1;
			x.y -=1;
			x.z +=1;
			
			try {
				o = (AData) x.clone();
			} catch (Exception e) {
			}
			
			
		}
		
		public void process(){
			// With the copy at 6, 5, 8, x becomes 5 + 8 + 1 = 14, while main's w still prints 6,
			// 5, 8.
			o.x = o.y + o.z;
			o.x +=1;
			
			System.out.println("Final in XTest: " + o.x  +", " + o.y + ", " +o.z);
		}
	}
	
	public static void main(String[] args) {
		
		long ms = 119946L;
		
				
		
		// 119946 / 60000 is about 1.999, so the ceiling prints 2.00 and the floor prints 1.00.
		double md = Double.valueOf(ms) / Double.valueOf(60000);
		double mc = Math.ceil(md);
		double mf = Math.floor(md);
		
		System.out.println(String.format(Locale.US, "ms: %d, mind: %.3f, min: %.2f, minf: %.2f", ms, md,  mc, mf));

		AData w = new AData();
		w.x = 5;
		w.y = 6;
		w.z = 7;
		
		XTest ww = new XTest(w);
		ww.process();
		
		System.out.println("Final in main: " + w.x  +", " + w.y + ", " +w.z);
		
	}
	
	/**
	 * Skips blank entries except the last one, which is always appended; e.g. (",", "a", " ", "b")
	 * gives "a,b". With no data the last index is -1 and the call throws.
	 */
	public static String implode(String separator, String... data) {
        StringBuilder sb = new StringBuilder();
        //iterate the data and append the string and
        //add the separator between
        for (int i = 0; i < data.length - 1; i++) {
            // " *" matches the empty string or spaces only.
            if(!data[i].matches(" *")){
            	sb.append(data[i]).append(separator);
            }
        }
        //the last data shouldn't have separator
        return sb.append(data[data.length - 1]).toString();
    }

}
