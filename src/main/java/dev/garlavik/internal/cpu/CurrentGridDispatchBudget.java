/*
 * Finds a grid's IBulkDispatchBudget service and takes reservations from it, wrapping each in a
 * reservation that remembers the grid it came from. The supplier is read once per call, and
 * isCurrent later compares that grid with whatever the supplier returns then, while commit and
 * release go straight to the original reservation.
 */
package dev.garlavik.internal.cpu;

import appeng.api.networking.IGrid;

import dev.garlavik.internal.budget.BulkDispatchReservation;
import dev.garlavik.internal.budget.IBulkDispatchBudget;

import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/** Pins a dispatch reservation to the grid it was taken from. */
final class CurrentGridDispatchBudget {
  private CurrentGridDispatchBudget() {}

  static boolean hasCapacity(Supplier<@Nullable IGrid> currentGrid) {
    IBulkDispatchBudget budget = find(currentGrid.get());
    return budget != null && budget.hasCapacity();
  }

  @Nullable
  static BulkDispatchReservation tryReserve(Supplier<@Nullable IGrid> currentGrid) {
    IGrid grid = currentGrid.get();
    IBulkDispatchBudget budget = find(grid);
    if (budget == null) return null;
    BulkDispatchReservation reservation = budget.tryReserve();
    // The grid used for the lookup is the one pinned, so lookup and pin cannot see different grids
    // across two supplier reads.
    return reservation == null ? null : new GridBoundReservation(currentGrid, grid, reservation);
  }

  @Nullable
  static IBulkDispatchBudget find(@Nullable IGrid grid) {
    if (grid == null) return null;
    try {
      // A grid that throws IllegalArgumentException for this service type is treated like one with
      // no budget.
      return grid.getService(IBulkDispatchBudget.class);
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  private static final class GridBoundReservation implements BulkDispatchReservation {
    private final Supplier<@Nullable IGrid> currentGrid;
    private final IGrid reservedGrid;
    private final BulkDispatchReservation delegate;

    private GridBoundReservation(Supplier<@Nullable IGrid> currentGrid, IGrid reservedGrid,
        BulkDispatchReservation delegate) {
      this.currentGrid = Objects.requireNonNull(currentGrid, "currentGrid");
      this.reservedGrid = Objects.requireNonNull(reservedGrid, "reservedGrid");
      this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    @Override
    public boolean isCurrent() {
      // Identity comparison: a null current grid or a different grid instance makes the
      // reservation stale.
      return currentGrid.get() == reservedGrid;
    }

    @Override
    public void commit() {
      delegate.commit();
    }

    @Override
    public void release() {
      delegate.release();
    }
  }
}
