/*
 * Kotlin-compatible mutable list contract whose default subListView returns a SubList. A SubList
 * reads through to a backing list using an offset and a size fixed at construction. Nested
 * sub-views map their bounds onto the root backing list instead of wrapping another view.
 */
package collect;

import A5.c_2;

import Q.d_2;

import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.List;

public interface MutableList extends List, MutableCollection, KMappedMarker {
  default MutableList subListView(int fromIndex, int toIndex) {
    return new MutableList.SubList(this, fromIndex, toIndex);
  }

  public static final class SubList extends c_2 implements MutableList {
    private final MutableList list;
    private int size;
    private final int offset;
    private final int end;

    @Override
    public Object get(int index) {
      // d_2.a receives the view-relative index and the size before the offset is added.
      d_2.a(index, this.size);
      return this.list.get(this.offset + index);
    }

    @Override
    public int i() {
      return this.size;
    }

    public SubList(MutableList list, int offset, int end) {
      this.list = list;
      this.offset = offset;
      this.end = end;
      d_2.c(this.offset, this.end, this.list.size());
      // The size is fixed here: for example, offset 2 and end 5 give size 3, and get(0) reads
      // list.get(2).
      this.size = this.end - this.offset;
    }

    @Override
    public MutableList subListView(int fromIndex, int toIndex) {
      d_2.c(fromIndex, toIndex, this.size);
      // Shifts the bounds by this view's offset so the new SubList wraps the root list directly.
      // For example, with offset 2, subListView(1, 3) becomes range 3..5 on the backing list.
      fromIndex += this.offset;
      toIndex += this.offset;
      return new MutableList.SubList(this.list, fromIndex, toIndex);
    }

    @Override
    public List subList(int fromIndex, int toIndex) {
      // Delegates so that java.util.List.subList also yields a SubList view.
      return this.subListView(fromIndex, toIndex);
    }
  }
}
