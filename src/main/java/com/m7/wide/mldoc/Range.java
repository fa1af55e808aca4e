package com.m7.wide.mldoc;

/**
 * Represents a range of integers given by an offset and a length. This is normally
 * used to represent the offset into a Document of an element and length
 * of the element. e.g., For an element whose start tag starts at offset 20,
 * end tag ends at offset 30, the Range has offset 20 and length 11 (30 - 20 + 1).
 */
public class Range implements Cloneable {
////////////////////////////////////////////// Constructors 

   public Range() {
   }

   /**
    * Offset plus length gives the exclusive end. For example, offset 20 and length 11 end at 31.
    */
   public Range(int offset, int len) {
      mOffset = offset;
      mLength = len;
      // Non-empty ranges always get forward bias true. The no-arg constructor leaves it false.
      mIsForwardBias = true;
   }

   /**
    * Empty range at an offset; the bias is kept and only matters for empty ranges.
    */
   public Range(int offset, boolean isForwardBias) {
      mOffset = offset;
      mLength = 0;
      mIsForwardBias = isForwardBias;
   }

   public Range(Range other)
   {
      mOffset = other.mOffset;
      mLength = other.mLength;
      mIsForwardBias = other.mIsForwardBias;
   }

////////////////////////////////////////////// Public Methods 
   
   public void setRange(Range other) {
      mOffset = other.mOffset;
      mLength = other.mLength;
      mIsForwardBias = other.mIsForwardBias;
   }

   public boolean isEmpty() { return (mLength == 0); }

   public void setRange(int offset, int len) {
      mOffset = offset;
      mLength = len;
      mIsForwardBias = true;
   }

   public void setRange(int offset, boolean isForwardBias) {
      mOffset = offset;
      mLength = 0;
      mIsForwardBias = isForwardBias;
   }

   public int endOffset()
   {
      return mOffset + mLength;
   }

   /**
    * Determines if the range shares anything in common with the given range.
    */
   public boolean intersects(Range other) {
      // Strict comparisons: touching ranges such as (20,11) and (31,5) do not intersect.
      if ((mOffset < (other.mOffset + other.mLength)) &&
            ((mOffset + mLength) > other.mOffset))
      {
         return true;
      }
      return false;
   }

   /**
    * Returns the intersection (common range) between two ranges.
    * @param other the other range to check this one against.
    * @param dest the destination Range to set to the value of the intersection.
    * @return false if there is no common intersecting region (an invalid range is
    * set in the destination), true if there is an intersection (dest is set).
    */
   public boolean intersection(Range other, Range dest) {
      int offset1 = (mOffset > other.mOffset) ? mOffset : other.mOffset;
      int offset2 = ((mOffset+mLength) < (other.mOffset+other.mLength)) ?
         (mOffset+mLength) : (other.mOffset+other.mLength);
      int len = offset2 - offset1;
      // A zero-length overlap counts as no intersection. In that case dest becomes offset -1,
      // length -1.
      if (len <= 0) {
         dest.setRange(-1, -1);
         return false;
      }
      dest.setRange(offset1, len);
      return true;
   }

   /**
    * Returns true if this range entirely contains the given range, false if not.
    */
   public boolean contains(Range other) {
      return ((other.mOffset >= mOffset) &&
         ((other.mOffset + other.mLength) <= (mOffset + mLength)));
   }

   /**
    * Returns true if this range entirely contains the given offset, false if not.
    */
   public boolean contains(int offset) {
      // Inclusive of the end offset: range (20,11) contains 31.
      return ((offset >= mOffset) && (offset <= (mOffset + mLength)));
   }

   /**
    * Returns the union (encompassing range) between two ranges.
    * @param other the other range to check this one against.
    * @param dest the destination Range to set to the value of the union.
    * @return dest.
    */
   public Range union(Range other, Range dest) {
      // The union covers any gap between the ranges. For example, (10,5) and (20,5) give (10,15).
      int offset1 = (mOffset < other.mOffset) ? mOffset : other.mOffset;
      int offset2 = ((mOffset + mLength) > (other.mOffset + other.mLength)) ?
         (mOffset + mLength) : (other.mOffset + other.mLength);
      dest.setRange(offset1, offset2 - offset1);
      return dest;
   }

   /**
    * Sets this range to the union (encompassing range) of itself and the given range.
    * @param other the other range to check this one against.
    */
   public void union(Range other) {
      union(other, this);
   }

   /**
    * Returns the ranges that describe the region in current range outside
    * the given range.
    */
   public Range[] difference(Range range) {
      // A non-empty range must overlap this one. An empty range must lie within it, ends included.
      // Otherwise the result is an empty array.
      if (range.mLength != 0) {
         if (!intersects(range)) {
            return new Range[0];
         }
      } else {
         // empty range
         if (!contains(range)) {
            return new Range[0];
         }
      }
      // Up to two pieces, before and after. For example, (10,20) minus (15,5) gives (10,5) and
      // (20,10). An empty range at 15 splits the range into (10,5) and (15,15).
      Range range1 = null, range2=null;
      int count = 0;
      int len1 = range.mOffset - mOffset;
      if (len1 > 0) {
         count++;
         range1 = new Range(mOffset, len1);
      }
      int len2 = mOffset + mLength - (range.mOffset + range.mLength);
      if (len2 > 0) {
         count++;
         range2 = new Range(range.mOffset + range.mLength, len2);
      }
      Range range_[] = new Range[count];
      count = 0;
      if (range1 != null) {
         range_[count++] = range1;
      }
      if (range2 != null) {
         range_[count++] = range2;
      }
      return range_;
   }


////////////////////////////////////////////// Begin Object Override Methods 
   
   public String toString()
   {
      if (mLength == 0)
         return "{offset=" + mOffset +
            ", forwardBias=" + mIsForwardBias + '}';
      else
         return "{offset=" + mOffset +
            ", len=" + mLength + '}';
   }

   public boolean equals(Object other)
   {
      if (other == null)
         return false;

      // Bias is compared only when both ranges are empty, so non-empty ranges with different bias
      // are equal.
      boolean result = (mOffset == ((Range) other).mOffset) &&
         (mLength == ((Range) other).mLength);

      if (result && (mLength == 0))
         result = (mIsForwardBias == ((Range) other).mIsForwardBias);

      return result;
   }

////////////////////////////////////////////// End Object Override Methods 
   
////////////////////////////////////////////// Member Variables 
   
   public int mOffset;
   public int mLength;
   public boolean mIsForwardBias;
} // end of class Range
