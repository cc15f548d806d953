/*
 * Orders the nodes of a directed graph, given as one adjacency list per node index, so that each
 * node comes after the nodes its list names. A first depth-first pass over the reversed edges
 * records finish times, the nodes are sorted by those times, and a second pass from the latest
 * finish assigns the final order. Every edge between distinct nodes is then checked, and a
 * violation, which any cycle of two or more nodes causes, throws ConverterException.
 * sortGetRightOrder turns the per-node order into a list of node indices.
 */
package com.ibm.bluez.mZc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class TopologicalSorter {
    private final IntList[] parent;
    private final IntList[] reverse;
    /**
     * Per node: -1 unvisited, -2 on the current path, otherwise its finish time from the running
     * counter.
     */
    private final int[] order;
    private int time;

    public static class IntList {
        final List<Integer> items = new ArrayList<Integer>();

        public String toString() {
            return Arrays.toString( items.toArray() );
        }
    }

    private static class IntPair implements Comparable<IntPair> {
        private final int v;
        private final int i;

        private IntPair(int v, int i) {
            this.v = v;
            this.i = i;
        }


        /**
         * Order values are finish times from 0 up to the node count, so the subtraction cannot
         * overflow.
         */
        public int compareTo(IntPair intPair) {
            return v - intPair.v;
        }
    }

    public TopologicalSorter(IntList[] data) {
        parent = data;
        order = new int[data.length];
        //build reverse graph
        reverse = new IntList[data.length];
        for (int i=0; i<reverse.length; ++i)
            reverse[i] = new IntList();
        // Self-edges are copied too; the final check ignores them.
        for (int i=0; i<data.length; ++i)
            for (int c : data[i].items)
                reverse[c].items.add(i);
    }

    /**
     * Inverts order, so result[k] is the node with order k. Example: two nodes with an edge from 0
     * to 1 get order[1]=0 and order[0]=1, giving [1,0].
     */
    public int[] sortGetRightOrder() {
        int[] tout = sort();
        int[] result = new int[parent.length];
        for (int i=0; i<result.length; ++i)
            result[tout[i]] = i;
        return result;
    }

    private int[] sort() {
        time = 0;
        Arrays.fill(order, -1);
        for (int i=0; i<parent.length; ++i)
            if (order[i]<0)
                dfs1(i);
        IntPair[] ar = new IntPair[parent.length];
        for (int i=0; i<parent.length; ++i)
            ar[i] = new IntPair(order[i], i);
        Arrays.sort(ar);
        Arrays.fill(order, -1);
        time = 0;
        for (int i=parent.length-1; i>=0; --i)
            if (order[ar[i].i]<0)
                dfs2(ar[i].i);
        // Each edge i to j needs order[i] above order[j]; around a cycle the values would have to
        // keep falling and return to where they started, which cannot happen.
        for (int i=0; i<parent.length; ++i)
            for (int j : parent[i].items)
                if (i!=j && order[i]<=order[j])
                    throw new ConverterException("Unable to make or error in topological sort.");
        return order;
    }

    private void dfs1(int v) {
        order[v] = -2;
        for (int u : reverse[v].items)
            if (order[u]==-1)
                dfs1(u);
        order[v] = time++;
    }

    private void dfs2(int v) {
        order[v] = -2;
        for (int u : parent[v].items)
            if (order[u]==-1)
                dfs1(u);
        order[v] = time++;
    }
}
