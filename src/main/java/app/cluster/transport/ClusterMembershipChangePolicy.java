package app.cluster.transport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jgroups.Address;
import org.jgroups.Membership;
import org.jgroups.stack.MembershipChangePolicy;

/**
 * JGroups membership policy. A regular view keeps the current order. A merge view orders members
 * by subgroup size, largest subgroup first.
 */
public class ClusterMembershipChangePolicy implements MembershipChangePolicy {
   private final LargestFirstComparator largestFirst = new LargestFirstComparator();

   /**
    * new view=current view - left_members - suspected_members + joined_members. The ordering of the members in this view is the same as in the current view; departed members get removed, and new members get appended to the right
    * of the list.
    * 
    * @param current_db
    *           the membership (list) of the current group
    * @param joiners
    *           the list of members who want to join the group
    * @param leavers
    *           the list of members who want to leave the group
    * @param suspects
    *           the list of members who are suspected of having crashed
    * @return List the new membership
    */
   @Override
   public List<Address> getNewMembership(Collection<Address> current_db, Collection<Address> joiners,
         Collection<Address> leavers, Collection<Address> suspects) {
      Membership new_membership = new Membership(current_db);
      new_membership.remove(leavers);
      new_membership.remove(suspects);
      // Removal runs before adding, so an address that is both a leaver and a joiner ends up in
      // the view, appended at the end.
      new_membership.add(joiners);
      return new_membership.getMembers();
   }
   
   @Override
   public List<Address> getNewMembership(Collection<Collection<Address>> subgroups) {
      Membership new_membership = new Membership();
      List<Collection<Address>> eligible_subviews = new ArrayList<>(subgroups);
      // After sorting, the largest subgroup's members come first and so supply the first member of
      // the merged view. Membership adds an address only once, so an address in several subgroups
      // keeps its place from the largest one. The sort is stable, so equal-sized subgroups keep
      // their input order.
      Collections.sort(eligible_subviews, largestFirst);
      for (Collection<Address> subview : eligible_subviews)
          new_membership.add(subview);
      return new_membership.getMembers();
   }
   
   /**
    * Sorts based on <em>number</em> of nodes in a given partition, largest first
    */
   private static class LargestFirstComparator implements Serializable, Comparator {
      public int compareSizes(Collection<Address> a, Collection<Address> b) {
         // Negating the ascending comparison gives descending order. For example, sizes 3 and 5
         // compare to -1, which flips to 1, so the 5-member subgroup sorts first.
         return Integer.compare(a.size(), b.size()) *-1;
      }

      @Override
      public int compare(Object o, Object o1) {
         return compareSizes((Collection) o, (Collection) o1);
      }
   }
}
