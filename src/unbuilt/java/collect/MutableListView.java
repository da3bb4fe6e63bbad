/*
 * List contract in which removal, filtering, adding, replacing and set operations each return a
 * MutableListView. It also offers a Builder for batched edits.
 */
package collect;

import kotlin.jvm.functions.Function1;

import O5.b_2;
import O5.d_2;

import java.util.Collection;
import java.util.List;

public interface MutableListView extends MutableList, MutableCollection {
  MutableListView withoutIndex(int index);

  MutableListView filtered(Function1 predicate);

  MutableListView plus(int index, Object element);

  MutableListView plus(Object element);

  MutableListView plusAll(Collection elements);

  MutableListView.Builder builder();

  MutableListView minus(Object element);

  MutableListView minusAll(Collection elements);

  MutableListView setAt(int index, Object element);

  /**
   * The Builder is itself a List, so batched edits use ordinary List methods before build turns
   * them back into a MutableListView.
   */
  public interface Builder extends List, Collection, b_2, d_2 {
    MutableListView build();
  }
}
