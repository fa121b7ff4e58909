/*
 * Orders FillBlankAnswer objects by ascending position; both arguments are cast, so passing any
 * other type throws ClassCastException.
 */
package com.obdevan.android.library.model;

import java.util.Comparator;

class FillBlankAnswerComparator implements Comparator<Object>
{
    public int compare(Object object1, Object object2)
    {
        int position1 = ((FillBlankAnswer)object1).getPosition();
        int position2 = ((FillBlankAnswer)object2).getPosition();
        return Integer.valueOf(position1).compareTo(position2);        
    }
}
